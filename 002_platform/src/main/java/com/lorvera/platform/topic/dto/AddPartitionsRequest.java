/*
 * Request body carrying the desired total partition count, validated to lie between 1 and 100,000.
 */
package com.lorvera.platform.topic.dto;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;

public record AddPartitionsRequest(
        @Min(1) @Max(100_000) int totalCount
) {
}
