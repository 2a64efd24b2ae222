package com.lorvera.platform.message.service;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Renders raw record bytes as text: the reverse of {@link PayloadEncoder}. */
public final class PayloadDecoder {

    private PayloadDecoder() {}

    /** A rendered value and its encoding: NULL, STRING (valid UTF-8) or BASE64. */
    public record Decoded(String value, String encoding) {}

    public static Decoded decode(byte[] bytes) {
        if (bytes == null) {
            return new Decoded(null, "NULL");
        }
        try {
            return new Decoded(StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString(),
                    "STRING");
        } catch (CharacterCodingException notUtf8) {
            return new Decoded(Base64.getEncoder().encodeToString(bytes), "BASE64");
        }
    }
}
