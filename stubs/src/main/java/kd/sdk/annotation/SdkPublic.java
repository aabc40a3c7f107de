package kd.sdk.annotation;

/**
 * Stand-in for the platform's marker of public SDK types.
 */
public @interface SdkPublic {
}
