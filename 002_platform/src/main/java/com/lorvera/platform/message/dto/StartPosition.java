package com.lorvera.platform.message.dto;

/** Where a browse consumption starts. */
public enum StartPosition {
    LATEST,
    EARLIEST,
    OFFSET,
    TIMESTAMP
}
