package com.lorvera.platform.consumer.dto;

/**
 * Offset state for one partition a group has history on. Committed offset and lag are null
 * when the group has no committed offset for the partition; the owner fields are null when
 * no member is assigned the partition.
 */
public record GroupPartitionOffset(
        String topic,
        int partition,
        Long committedOffset,
        long logStartOffset,
        long logEndOffset,
        Long lag,
        String memberId,
        String clientId,
        String host) {}
