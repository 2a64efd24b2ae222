package com.lorvera.platform.message.dto;

/** A record header, value rendered per the detected encoding. */
public record MessageHeader(String key, String value, String valueEncoding) {}
