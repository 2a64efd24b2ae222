package com.lorvera.platform.consumer.dto;

/** One partition's offset before and after a reset. A null previous offset means none had been committed. */
public record OffsetChange(
        String topic,
        int partition,
        Long previousOffset,
        long newOffset,
        long logStartOffset,
        long logEndOffset) {}
