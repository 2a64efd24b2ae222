/*
 * Holds one partition's leader id, replica and in-sync replica broker ids, earliest and latest
 * offsets, and the message count derived from them.
 */
package com.lorvera.platform.topic.dto;

import java.util.List;

public record PartitionDetail(
        int partition, int leader, List<Integer> replicas, List<Integer> inSyncReplicas,
        long beginningOffset, long endOffset, long messageCount
) {
}
