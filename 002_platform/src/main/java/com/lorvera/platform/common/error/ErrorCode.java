package com.lorvera.platform.common.error;

/** What kind of failure an {@link ApiException} reports. */
public enum ErrorCode {
    BAD_REQUEST,
    NOT_FOUND,
    CONFLICT,
    INTERNAL_ERROR,
    KAFKA_OPERATION_ERROR,
    KAFKA_CONNECTION_ERROR,
    KAFKA_TIMEOUT
}
