package com.lorvera.platform.message.dto;

import java.util.List;

/**
 * A consumed record with its key, value and header values rendered according to the detected
 * encoding.
 */
public record MessageRecord(
        int partition,
        long offset,
        long timestamp,
        String timestampType,
        String key,
        String keyEncoding,
        String value,
        String valueEncoding,
        int serializedKeySize,
        int serializedValueSize,
        List<MessageHeader> headers) {}
