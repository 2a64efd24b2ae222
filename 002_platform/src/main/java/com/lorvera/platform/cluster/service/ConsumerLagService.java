package com.lorvera.platform.cluster.service;

import com.lorvera.platform.cluster.dto.ClusterDashboard;
import com.lorvera.platform.common.config.LorveraKafkaProperties;
import com.lorvera.platform.kafka.AdminClientManager;
import com.lorvera.platform.kafka.KafkaSupport;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.GroupListing;
import org.apache.kafka.clients.admin.ListConsumerGroupOffsetsSpec;
import org.apache.kafka.clients.admin.ListGroupsOptions;
import org.apache.kafka.clients.admin.ListOffsetsResult;
import org.apache.kafka.clients.admin.OffsetSpec;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.springframework.stereotype.Service;

/**
 * Computes aggregate consumer-group lag for a cluster: total lag across all groups, plus the worst
 * offenders. Built read-only from the consumer-group offsets and latest partition offsets.
 * <p>
 * Bounded: it scans at most the configured maximum number of consumer groups and issues one
 * offsets-fetch plus at most one {@code listOffsets} call for the whole batch.
 */
@Service
public class ConsumerLagService {

    private final AdminClientManager adminClientManager;
    private final LorveraKafkaProperties properties;

    public ConsumerLagService(AdminClientManager adminClientManager, LorveraKafkaProperties properties) {
        this.adminClientManager = adminClientManager;
        this.properties = properties;
    }

    /** Aggregates lag across up to {@code maxConsumerGroups} groups for the cluster. */
    public ClusterDashboard.LagSummary summarize(UUID clusterId, int topGroupsLimit) {
        int maxGroups = properties.dashboard().maxConsumerGroups();
        return adminClientManager.execute(clusterId, admin -> {
            // Groups are sorted by id so the maxGroups cut below always keeps the same subset
            // between calls, not whatever order the broker returns.
            List<GroupListing> groups = KafkaSupport.get(admin.listGroups(ListGroupsOptions.forConsumerGroups()).all())
                    .stream()
                    .sorted(Comparator.comparing(GroupListing::groupId))
                    .toList();
            int groupCount = groups.size();
            List<GroupListing> scanned = groups.stream().limit(maxGroups).toList();
            boolean truncated = groupCount > scanned.size();
            // With no groups, neither offsets request is sent and the summary is all zeros.
            if (scanned.isEmpty()) {
                return new ClusterDashboard.LagSummary(0L, 0, 0, false, List.of());
            }

            // Committed offsets for every scanned group in one request.
            Map<String, ListConsumerGroupOffsetsSpec> specs = scanned.stream()
                    .collect(Collectors.toMap(GroupListing::groupId, g -> new ListConsumerGroupOffsetsSpec()));
            Map<String, Map<TopicPartition, OffsetAndMetadata>> committedByGroup =
                    KafkaSupport.get(admin.listConsumerGroupOffsets(specs).all());

            // Latest (end) offsets for every partition any group has reported; a deleted topic has none.
            Set<TopicPartition> allPartitions = committedByGroup.values().stream()
                    .flatMap(m -> m.keySet().stream())
                    .collect(Collectors.toSet());
            // An empty partition set skips the listOffsets request entirely.
            Map<TopicPartition, ListOffsetsResult.ListOffsetsResultInfo> ends = allPartitions.isEmpty() ? Map.of()
                    : KafkaSupport.offsets(admin, allPartitions, OffsetSpec.latest());

            long totalLag = 0L;
            List<ClusterDashboard.GroupLag> groupLags = new ArrayList<>();
            for (GroupListing group : scanned) {
                // A group that has no committed offsets has a lag of 0.
                long lag = lagOf(committedByGroup.getOrDefault(group.groupId(), Map.of()), ends);
                totalLag += lag;
                String state = group.groupState().map(Object::toString).orElse("UNKNOWN");
                groupLags.add(new ClusterDashboard.GroupLag(group.groupId(), lag, state));
            }
            // Groups with zero lag are dropped, and the rest are ranked highest first, up to
            // topGroupsLimit.
            List<ClusterDashboard.GroupLag> topGroups = groupLags.stream()
                    .filter(gl -> gl.lag() > 0)
                    .sorted(Comparator.comparingLong(ClusterDashboard.GroupLag::lag).reversed())
                    .limit(topGroupsLimit)
                    .toList();
            // groupCount reports every listed group, while scanned.size() reports only those whose
            // lag went into totalLag.
            return new ClusterDashboard.LagSummary(totalLag, groupCount, scanned.size(), truncated, topGroups);
        });
    }

    /** Sums {@code max(0, latest - committed)} across a group's committed partitions. */
    private static long lagOf(Map<TopicPartition, OffsetAndMetadata> committed,
                              Map<TopicPartition, ListOffsetsResult.ListOffsetsResultInfo> ends) {
        long lag = 0L;
        for (Map.Entry<TopicPartition, OffsetAndMetadata> entry : committed.entrySet()) {
            OffsetAndMetadata offset = entry.getValue();
            ListOffsetsResult.ListOffsetsResultInfo end = ends.get(entry.getKey());
            // Partitions with a null committed entry or no end offset, such as a deleted topic,
            // add nothing to the lag.
            if (offset != null && end != null) {
                // A committed offset past the end counts as zero rather than negative, so one
                // group cannot cancel another in the total. For example, end 150 and committed 120
                // give 30, while end 100 and committed 120 give 0.
                lag += Math.max(0L, end.offset() - offset.offset());
            }
        }
        return lag;
    }
}
