package kd.bos.exception;

/**
 * Stand-in for the platform's exception: it carries the error code's message.
 */
public class KDException extends RuntimeException {

    public KDException(ErrorCode errorCode, Object... args) {
        super(errorCode.getMessage());
    }
}
