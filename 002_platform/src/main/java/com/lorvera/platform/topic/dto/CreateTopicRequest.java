package com.lorvera.platform.topic.dto;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.util.Map;

/** Body for creating a topic in a chosen cluster. */
public record CreateTopicRequest(
        @NotBlank @Size(max = 249)
        @Pattern(regexp = "[a-zA-Z0-9._-]+", message = "may contain only letters, digits, '.', '_' and '-'")
        String name,
        @Min(1) @Max(100_000) int partitions,
        @Min(1) @Max(Short.MAX_VALUE) int replicationFactor,
        Map<String, String> configs
) {
}
