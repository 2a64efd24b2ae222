package com.lorvera.platform.topic.dto;

import java.time.Instant;
import java.util.UUID;

/**
 * Progress of a copy job. {@code copied} counts the records the target acknowledged, while
 * {@code progress} follows the positions read from the source.
 *
 * @param total number of records snapshotted at the start — an upper bound, since aborted
 *              transactions and compacted keys consume offsets without ever being readable
 */
public record TopicCopyStatus(
    UUID id,
    String source,
    String target,
    String state,
    long total,
    long copied,
    double progress,
    String error,
    Instant startedAt,
    Instant finishedAt
) {
}
