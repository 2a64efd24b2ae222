/*
 * Defines the immutable record types that make up one dashboard snapshot: an overall status and
 * its alerts at the top, then nested records for partition health, storage, consumer lag and
 * throughput. The records hold values supplied by the code that builds the snapshot and compute
 * nothing themselves.
 */
package com.lorvera.platform.cluster.dto;

import java.util.List;

/**
 * A single point-in-time snapshot of a cluster's health and workload, for the dedicated dashboard view.
 */
public record ClusterDashboard(
        HealthStatus status,
        List<HealthAlert> alerts,

        String kafkaClusterId,
        Integer controllerId,
        int brokerCount,
        List<BrokerInfo> brokers,

        PartitionHealth partitions,
        StorageSummary storage,
        LagSummary lag,
        ThroughputSummary throughput,

        /** Epoch milliseconds at which this snapshot was produced. */
        long generatedAtEpochMs
) {

    public enum HealthStatus {HEALTHY, WARNING, CRITICAL}

    public enum Severity {CRITICAL, WARNING, INFO}

    /** A single alert driving the health indicator. */
    public record HealthAlert(Severity severity, String code, String message) {
    }

    public record PartitionHealth(
            int totalPartitions,
            int underReplicated,
            int offline,
            List<PartitionRef> underReplicatedPartitions,
            List<PartitionRef> offlinePartitions,
            List<BrokerLoad> leadership,
            List<Integer> offlineBrokerIds
    ) {
    }

    public record PartitionRef(String topic, int partition, int replicas, int inSync, Integer leader) {
    }

    public record BrokerLoad(int brokerId, int leaderPartitions, int replicaPartitions) {
    }

    public record StorageSummary(long totalBytes, List<BrokerStorage> byBroker, List<TopicSize> topTopics) {
    }

    public record BrokerStorage(int brokerId, long bytes) {
    }

    public record TopicSize(String topic, long bytes) {
    }

    /**
     * As filled by ConsumerLagService, groupCount counts every listed consumer group and
     * scannedGroups only those within the configured maximum. truncated is true when groupCount
     * exceeds scannedGroups, and topGroups keeps only groups with positive lag, largest first.
     */
    public record LagSummary(long totalLag, int groupCount, int scannedGroups, boolean truncated,
                             List<GroupLag> topGroups) {
    }

    /**
     * lag sums max(0, latest minus committed) over the group's committed partitions, so committed
     * 90 against an end offset of 100 adds 10. state is UNKNOWN when the listing carries none.
     */
    public record GroupLag(String groupId, long lag, String state) {
    }

    public record ThroughputSummary(
            int brokerId,
            double bytesInPerSec,
            double bytesOutPerSec,
            double messagesInPerSec
    ) {
    }

    /** Overall health status together with the alerts that produced it. */
    public record Health(HealthStatus status, List<HealthAlert> alerts) {
    }

}
