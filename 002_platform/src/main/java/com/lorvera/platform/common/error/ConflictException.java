/*
 * An ApiException whose error code is always CONFLICT; only the message varies per call.
 */
package com.lorvera.platform.common.error;

/** A uniqueness / state conflict. */
public class ConflictException extends ApiException {

    public ConflictException(String message) {
        super(ErrorCode.CONFLICT, message);
    }
}
