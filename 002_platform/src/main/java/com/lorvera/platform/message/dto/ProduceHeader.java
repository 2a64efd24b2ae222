/*
 * Immutable header entry for a message to produce, with non-blank key.
 */
package com.lorvera.platform.message.dto;

import jakarta.validation.constraints.NotBlank;

public record ProduceHeader(@NotBlank String key, String value, String encoding) {}
