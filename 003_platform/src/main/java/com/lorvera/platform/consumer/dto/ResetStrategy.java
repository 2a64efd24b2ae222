package com.lorvera.platform.consumer.dto;

public enum ResetStrategy {
    /** Reset to the first record the partition still retains. */
    EARLIEST,
    /** Reset to the log end — all currently produced records are skipped. */
    LATEST,
    /** Reset to the first record at or after a timestamp (per partition). */
    TIMESTAMP,
    /** Reset partitions to one absolute offset. */
    OFFSET,
    /** Move every partition's current position by a signed delta. */
    SHIFT_BY
}
