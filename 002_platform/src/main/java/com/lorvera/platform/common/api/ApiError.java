/*
 * Builds the immutable error envelope the API returns: an error code, a message, field-level
 * failures, the request path, a numeric status and a trace id. Both factories stamp the current
 * time.
 */
package com.lorvera.platform.common.api;

import java.time.Instant;
import java.util.List;

/** Standard error envelope returned by the API. */
public record ApiError(
        String error,
        String message,
        List<FieldError> details,
        String path,
        int status,
        String traceId,
        Instant timestamp) {

    /** A single field-level validation failure. */
    public record FieldError(String field, String message) {}

    /**
     * The status comes before the path in this parameter list, unlike the record's component
     * order. Details are set to an empty immutable list rather than null.
     */
    public static ApiError of(String error, String message, int status, String path, String traceId) {
        return new ApiError(error, message, List.of(), path, status, traceId, Instant.now());
    }

    /**
     * Details are stored exactly as passed, so a null list stays null.
     */
    public static ApiError of(String error, String message, int status, String path, String traceId,
                              List<FieldError> details) {
        return new ApiError(error, message, details, path, status, traceId, Instant.now());
    }
}
