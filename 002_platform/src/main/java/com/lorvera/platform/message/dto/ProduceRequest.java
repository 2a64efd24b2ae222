package com.lorvera.platform.message.dto;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Min;

import java.util.List;

/**
 * Produce form payload.
 *
 * @param keyEncoding NULL, STRING or BASE64
 * @param valueEncoding STRING, BASE64 or NULL
 */
public record ProduceRequest(
        String key,
        String keyEncoding,
        String value,
        String valueEncoding,
        @Min(0) Integer partition,
        @Valid List<ProduceHeader> headers) {}
