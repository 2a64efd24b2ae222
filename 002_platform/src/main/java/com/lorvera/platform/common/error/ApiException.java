package com.lorvera.platform.common.error;

/** A failure with an {@link ErrorCode} and a message meant for the person who asked. */
public class ApiException extends RuntimeException {

    private final ErrorCode errorCode;

    public ApiException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ApiException(ErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public ErrorCode errorCode() {
        return errorCode;
    }

    /** The request itself is invalid. */
    public static ApiException badRequest(String message) {
        return new ApiException(ErrorCode.BAD_REQUEST, message);
    }

    /** Something failed on Lorvera's side. */
    public static ApiException internal(String message, Throwable cause) {
        return new ApiException(ErrorCode.INTERNAL_ERROR, message, cause);
    }
}
