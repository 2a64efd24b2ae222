/*
 * Reads topic information from one Kafka cluster, picked by cluster id, through an admin handed to
 * a callback by AdminClientManager.execute. Listing filters the topic names by a case-insensitive
 * substring, sorts them by name and cuts out one page. Only the topics on that page are then
 * described, to get partition and replica counts. The detail read combines the topic description,
 * its configuration, and two offset lookups (earliest and latest) per partition into one record.
 * Beyond the injected manager, the class keeps no state between calls.
 */
package com.lorvera.platform.topic.service;

import com.lorvera.platform.common.api.PagedResponse;
import com.lorvera.platform.kafka.AdminClientManager;
import com.lorvera.platform.kafka.KafkaSupport;
import com.lorvera.platform.topic.dto.PartitionDetail;
import com.lorvera.platform.topic.dto.TopicConfigEntry;
import com.lorvera.platform.topic.dto.TopicDetail;
import com.lorvera.platform.topic.dto.TopicSummary;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.clients.admin.ListOffsetsResult;
import org.apache.kafka.clients.admin.ListTopicsOptions;
import org.apache.kafka.clients.admin.OffsetSpec;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.clients.admin.TopicListing;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.TopicPartitionInfo;
import org.apache.kafka.common.config.ConfigResource;
import org.springframework.stereotype.Service;

/** Topic browse/read operations against a specific Kafka cluster. */
@Service
public class TopicService {

    private final AdminClientManager adminClientManager;

    public TopicService(AdminClientManager adminClientManager) {
        this.adminClientManager = adminClientManager;
    }

    /** Lists topics (with partition/replication info) for one page, filtered by name substring. */
    public PagedResponse<TopicSummary> list(UUID clusterId, String search, boolean includeInternal, int page, int size) {
        // All admin calls for one listing run inside this single callback, so they share the admin
        // passed in for clusterId.
        return adminClientManager.execute(clusterId, admin -> {
            List<TopicListing> listings = new ArrayList<>(
                    KafkaSupport.get(admin.listTopics(new ListTopicsOptions().listInternal(includeInternal)).listings()));
            // A null or blank search becomes an empty needle, which the filter treats as
            // match-all. Lowercasing both sides makes the match case-insensitive, e.g. a search of
            // "ORD" keeps "orders-v2".
            String needle = search == null ? "" : search.trim().toLowerCase();
            // Sorting by name gives pages a stable order, so consecutive page requests do not
            // overlap or skip topics.
            List<TopicListing> filtered = listings.stream()
                    .filter(t -> needle.isEmpty() || t.name().toLowerCase().contains(needle))
                    .sorted(Comparator.comparing(TopicListing::name))
                    .toList();

            // The total counts every matching topic, not only the current page, so the paged
            // response can report how many pages exist.
            long total = filtered.size();
            // Pages are zero-based: page 2 with size 20 skips 40 names and takes up to 20. The
            // long cast keeps page * size from overflowing int. A page past the end yields an
            // empty list.
            List<TopicListing> pageItems = filtered.stream().skip((long) page * size).limit(size).toList();

            // Only the names on this page are described, so the cost follows the page size rather
            // than the topic count. An empty page skips the describe call entirely.
            Map<String, TopicDescription> described = pageItems.isEmpty() ? Map.of()
                    : KafkaSupport.get(admin
                            .describeTopics(pageItems.stream().map(TopicListing::name).toList())
                            .allTopicNames());

            List<TopicSummary> content = pageItems.stream().map(t -> {
                // If no description came back for a name, both counts fall back to 0 rather than
                // failing the whole page.
                TopicDescription d = described.get(t.name());
                int partitionCount = d != null ? d.partitions().size() : 0;
                // The replication factor is read from the first partition's replica list, e.g.
                // replicas [1,2,3] give 3. Other partitions are assumed to match it.
                int replicationFactor = (d != null && !d.partitions().isEmpty())
                        ? d.partitions().get(0).replicas().size() : 0;
                return new TopicSummary(t.name(), t.isInternal(), partitionCount, replicationFactor);
            }).toList();

            return PagedResponse.of(content, page, size, total);
        });
    }

    /** Full topic detail: per-partition message counts, replicas and topic configuration. */
    public TopicDetail get(UUID clusterId, String topicName) {
        return adminClientManager.execute(clusterId, admin -> {
            // The description drives both the offset requests and the partition list below, so it
            // is fetched first.
            TopicDescription description = KafkaSupport.describeTopic(admin, topicName);

            // Topic configuration.
            ConfigResource resource = new ConfigResource(ConfigResource.Type.TOPIC, topicName);
            // describeConfigs answers with a map keyed by resource; this picks the Config for the
            // one topic asked for.
            Config config = KafkaSupport.get(admin.describeConfigs(List.of(resource)).all()).get(resource);

            // Earliest/latest offsets per partition to derive a message count.
            Map<TopicPartition, OffsetSpec> earliestSpec = new HashMap<>();
            Map<TopicPartition, OffsetSpec> latestSpec = new HashMap<>();
            for (TopicPartitionInfo p : description.partitions()) {
                TopicPartition tp = new TopicPartition(topicName, p.partition());
                earliestSpec.put(tp, OffsetSpec.earliest());
                latestSpec.put(tp, OffsetSpec.latest());
            }
            // These are two separate requests; both results are read per partition below by the
            // same TopicPartition key.
            Map<TopicPartition, ListOffsetsResult.ListOffsetsResultInfo> beginnings = KafkaSupport.get(admin.listOffsets(earliestSpec).all());
            Map<TopicPartition, ListOffsetsResult.ListOffsetsResultInfo> ends = KafkaSupport.get(admin.listOffsets(latestSpec).all());

            long totalMessages = 0;
            List<PartitionDetail> partitions = new ArrayList<>();
            for (TopicPartitionInfo p : description.partitions()) {
                TopicPartition tp = new TopicPartition(topicName, p.partition());
                long begin = beginnings.get(tp).offset();
                long end = ends.get(tp).offset();
                // The count is the offset span, clamped at zero, e.g. begin 120 and end 500 give
                // 380. Where offsets have gaps it measures the range, not the records actually
                // stored.
                long count = Math.max(0, end - begin);
                totalMessages += count;
                partitions.add(new PartitionDetail(
                        p.partition(),
                        p.leader() != null ? p.leader().id() : -1,
                        p.replicas().stream().map(Node::id).toList(),
                        p.isr().stream().map(Node::id).toList(),
                        begin, end, count));
            }

            // Entries are sorted by name so the configuration list comes out in a stable order.
            List<TopicConfigEntry> configs = config.entries().stream()
                    .map(this::toConfigEntry)
                    .sorted(Comparator.comparing(TopicConfigEntry::name))
                    .toList();

            // The same first-partition rule as in the listing applies; a topic with no partitions
            // reports 0.
            int replicationFactor = description.partitions().isEmpty() ? 0
                    : description.partitions().get(0).replicas().size();

            return new TopicDetail(topicName, description.isInternal(), description.partitions().size(),
                    replicationFactor, totalMessages, partitions, configs);
        });
    }

    /**
     * The config source enum is stored by its constant name as a string, so the DTO does not
     * depend on Kafka types.
     */
    private TopicConfigEntry toConfigEntry(ConfigEntry e) {
        return new TopicConfigEntry(e.name(), e.value(), e.source().name(),
                e.isDefault(), e.isSensitive(), e.isReadOnly());
    }
}
