package com.lorvera.platform.message.dto;

import java.util.List;
import java.util.Map;

/**
 * A bounded browse result, plus the partition offset ranges.
 *
 * @param truncated true when the limit was reached and more messages may remain
 * @param beginningOffsets per-partition earliest offsets
 * @param endOffsets per-partition end offsets at read time
 */
public record MessagePage(
        List<MessageRecord> records,
        int count,
        boolean truncated,
        Map<Integer, Long> beginningOffsets,
        Map<Integer, Long> endOffsets) {}
