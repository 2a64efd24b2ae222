package com.lorvera.platform.topic.dto;

import jakarta.validation.constraints.NotBlank;

/**
 * Request to copy all messages currently inside one topic into another. Both topics must exist on
 * the cluster; they are never created here.
 */
public record StartTopicCopyRequest(
    @NotBlank String source,
    @NotBlank String target
) {
}
