package com.lorvera.platform.consumer.dto;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import java.util.List;

/**
 * Parameters of an offset reset. Only {@code strategy} is mandatory; {@code topics} and
 * {@code partition} are optional.
 */
public record ResetOffsetsRequest(
        @NotNull ResetStrategy strategy,
        List<String> topics,
        @Min(0) Integer partition,
        /** Used with {@link ResetStrategy#OFFSET}. */
        @Min(0) Long offset,
        /** Used with {@link ResetStrategy#TIMESTAMP} (epoch millis). */
        @Min(0) Long timestamp,
        /** Used with {@link ResetStrategy#SHIFT_BY}; may be negative. */
        Long shiftBy,
        Boolean dryRun) {

    /** Null {@code dryRun} means a live reset. */
    public ResetOffsetsRequest {
        dryRun = Boolean.TRUE.equals(dryRun);
    }
}
