/*
 * Holds one topic in full: internal flag, partition count, replication factor, summed message
 * count, per-partition details and configuration entries.
 */
package com.lorvera.platform.topic.dto;

import java.util.List;

public record TopicDetail(
        String name, boolean internal, int partitionCount, int replicationFactor,
        long totalMessages, List<PartitionDetail> partitions, List<TopicConfigEntry> configs
) {
}
