package kd.sdk.annotation;

/**
 * Stand-in for the platform's marker of internal SDK members.
 */
public @interface SdkInternal {
}
