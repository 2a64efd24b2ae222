package com.lorvera.platform.message.service;

import com.lorvera.platform.common.error.ApiException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Encodes a UI text value into raw bytes for production, per the chosen encoding. */
public final class PayloadEncoder {

    private PayloadEncoder() {}

    /**
     * Encodes {@code value} using {@code encoding} (STRING when blank); STRING is UTF-8, BASE64 is
     * decoded, NULL is null.
     */
    public static byte[] encode(String value, String encoding) {
        String enc = encoding == null || encoding.isBlank() ? "STRING" : encoding.trim().toUpperCase();
        return switch (enc) {
            case "NULL" -> null;
            case "STRING" -> value == null ? null : value.getBytes(StandardCharsets.UTF_8);
            case "BASE64" -> {
                try {
                    yield value == null ? null : Base64.getDecoder().decode(value);
                } catch (IllegalArgumentException e) {
                    throw ApiException.badRequest("Value is not valid base64: " + e.getMessage());
                }
            }
            default -> throw ApiException.badRequest("Unsupported encoding: " + encoding);
        };
    }
}
