/*
 * Compact topic entry for listings: name, internal flag, partition count and replication factor.
 */
package com.lorvera.platform.topic.dto;

public record TopicSummary(String name, boolean internal, int partitionCount, int replicationFactor) {
}
