package kd.bos.exception;

/**
 * Stand-in for the platform's error code: it keeps the message.
 */
public class ErrorCode {

    private final String message;

    public ErrorCode(String code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
