/*
 * Answers three read-only queries against one cluster's admin client: a paged list of consumer
 * groups, the full detail of one group, and the groups that consume a given topic. Each public
 * method runs inside adminClientManager.execute for the cluster id, lists or describes groups,
 * fetches committed offsets for all needed groups in one batch through committedOffsets, then asks
 * for log offsets through listOffsets. Lag is always the log end offset minus the committed
 * offset, floored at zero, and only partitions with a committed offset count toward it. The static
 * helpers and PARTITION_ORDER are shared by all three paths, and the name-sorted group listing
 * keeps paging and truncation stable between calls.
 */
package com.lorvera.platform.consumer.service;

import com.lorvera.platform.common.api.PagedResponse;
import com.lorvera.platform.common.config.LorveraKafkaProperties;
import com.lorvera.platform.common.error.NotFoundException;
import com.lorvera.platform.consumer.dto.ConsumerGroupDetail;
import com.lorvera.platform.consumer.dto.ConsumerGroupSummary;
import com.lorvera.platform.consumer.dto.GroupMember;
import com.lorvera.platform.consumer.dto.GroupPartitionOffset;
import com.lorvera.platform.consumer.dto.TopicConsumerGroup;
import com.lorvera.platform.consumer.dto.TopicConsumers;
import com.lorvera.platform.consumer.dto.TopicPartitionRef;
import com.lorvera.platform.kafka.AdminClientManager;
import com.lorvera.platform.kafka.KafkaSupport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.ConsumerGroupDescription;
import org.apache.kafka.clients.admin.GroupListing;
import org.apache.kafka.clients.admin.ListConsumerGroupOffsetsSpec;
import org.apache.kafka.clients.admin.ListGroupsOptions;
import org.apache.kafka.clients.admin.ListOffsetsResult;
import org.apache.kafka.clients.admin.MemberDescription;
import org.apache.kafka.clients.admin.OffsetSpec;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.GroupState;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.GroupIdNotFoundException;
import org.springframework.stereotype.Service;

/**
 * Consumer group monitoring and its reverse per-topic view. Every call runs against the
 * admin client of the given {@code clusterId}.
 */
@Service
public class ConsumerGroupService {

    private final AdminClientManager adminClientManager;
    /**
     * Only read in forTopic, for the dashboard's cap on how many groups are scanned.
     */
    private final LorveraKafkaProperties properties;

    public ConsumerGroupService(AdminClientManager adminClientManager, LorveraKafkaProperties properties) {
        this.adminClientManager = adminClientManager;
        this.properties = properties;
    }

    /**
     * Paged group listing with committed-lag totals. Paging is over the filtered name-sorted
     * list of the whole cluster (client-side pagination), and only the requested page is
     * described and measured.
     */
    public PagedResponse<ConsumerGroupSummary> list(UUID clusterId, String search, int page, int size) {
        return adminClientManager.execute(clusterId, admin -> {
            // A null or blank search becomes an empty needle that keeps every group; otherwise
            // matching is a case-insensitive substring test on the trimmed text.
            String needle = search == null ? "" : search.trim().toLowerCase();
            List<GroupListing> filtered = listConsumerGroups(admin).stream()
                    .filter(g -> needle.isEmpty() || g.groupId().toLowerCase().contains(needle))
                    .toList();
            // Pages are zero-based: page 2 with size 20 skips 40 listings. The cast to long keeps
            // page * size from overflowing int.
            List<String> pageIds = filtered.stream()
                    .skip((long) page * size)
                    .limit(size)
                    .map(GroupListing::groupId)
                    .toList();
            // A page past the end returns no rows but still reports the filtered total, and it
            // makes no describe or offset calls.
            if (pageIds.isEmpty()) {
                return PagedResponse.of(List.of(), page, size, filtered.size());
            }
            Map<String, ConsumerGroupDescription> described =
                    KafkaSupport.get(admin.describeConsumerGroups(pageIds).all());
            // Offsets are fetched only for the groups on this page, and end offsets only for
            // partitions they have committed on, so one listOffsets call serves the whole page.
            Map<String, Map<TopicPartition, OffsetAndMetadata>> committed = committedOffsets(admin, pageIds);
            Map<TopicPartition, ListOffsetsResult.ListOffsetsResultInfo> ends =
                    listOffsets(admin, committedPartitions(committed), OffsetSpec.latest());

            List<ConsumerGroupSummary> content = pageIds.stream().map(id -> {
                // A group id missing from the describe result is shown as UNKNOWN, with a null
                // type and zero members.
                ConsumerGroupDescription d = described.get(id);
                Map<TopicPartition, OffsetAndMetadata> offsets = committed.getOrDefault(id, Map.of());
                // Counts distinct topics with committed offsets, not assigned topics: commits on
                // orders-0, orders-1 and payments-0 give 2.
                int topics = (int) offsets.keySet().stream()
                        .map(TopicPartition::topic).distinct().count();
                return new ConsumerGroupSummary(
                        id,
                        d == null ? GroupState.UNKNOWN.name() : stateOf(d),
                        d == null ? null : typeOf(d),
                        d == null ? 0 : d.members().size(),
                        topics,
                        lagOf(offsets, ends));
            }).toList();
            return PagedResponse.of(content, page, size, filtered.size());
        });
    }

    /**
     * Full coordinator-side view of one group. A dead group that still retains committed
     * offsets is returned (offsets-only view); a dead group with no offsets history at all
     * is a 404.
     */
    public ConsumerGroupDetail get(UUID clusterId, String groupId) {
        return adminClientManager.execute(clusterId, admin -> {
            // describe throws the 404 itself when the group is unknown, so offsets are never
            // fetched for it.
            ConsumerGroupDescription description = describe(admin, groupId);
            Map<TopicPartition, OffsetAndMetadata> committed =
                    committedOffsets(admin, List.of(groupId)).getOrDefault(groupId, Map.of());
            // A dead group with commits continues to the offsets-only view; its members list is
            // empty, and every partition comes only from committed offsets.
            if (description.groupState() == GroupState.DEAD && committed.isEmpty()) {
                throw NotFoundException.of("Consumer group", groupId);
            }

            Map<TopicPartition, MemberDescription> owners = new HashMap<>();
            List<GroupMember> members = new ArrayList<>();
            // If two members report the same partition, the later member in iteration order
            // becomes its owner in the map.
            for (MemberDescription m : description.members()) {
                Set<TopicPartition> assigned = m.assignment().topicPartitions();
                assigned.forEach(tp -> owners.put(tp, m));
                members.add(new GroupMember(
                        m.consumerId(),
                        m.groupInstanceId().orElse(null),
                        m.clientId(),
                        m.host(),
                        assigned.stream()
                                .sorted(PARTITION_ORDER)
                                .map(tp -> new TopicPartitionRef(tp.topic(), tp.partition()))
                                .toList()));
            }
            // Members are ordered by client id, then member id, so repeated calls return the same
            // order.
            members.sort(Comparator.comparing(GroupMember::clientId).thenComparing(GroupMember::memberId));

            // Partitions the group has history on: committed offsets plus still-assigned ones.
            Set<TopicPartition> tracked = new TreeSet<>(PARTITION_ORDER);
            // The union also covers assigned partitions without a commit; these get null committed
            // offset and null lag.
            tracked.addAll(committed.keySet());
            tracked.addAll(owners.keySet());
            // Start and end offsets are two separate calls over the same set; a partition absent
            // from either result falls back to 0 below.
            Map<TopicPartition, ListOffsetsResult.ListOffsetsResultInfo> starts =
                    listOffsets(admin, tracked, OffsetSpec.earliest());
            Map<TopicPartition, ListOffsetsResult.ListOffsetsResultInfo> ends =
                    listOffsets(admin, tracked, OffsetSpec.latest());

            long totalLag = 0;
            List<GroupPartitionOffset> partitions = new ArrayList<>();
            for (TopicPartition tp : tracked) {
                OffsetAndMetadata commit = committed.get(tp);
                long start = offsetOr(starts.get(tp), 0L);
                long end = offsetOr(ends.get(tp), 0L);
                Long position = commit == null ? null : commit.offset();
                // With end 100 and commit 90 the lag is 10; a commit of 105 past an end of 100
                // yields 0, not a negative value.
                Long lag = position == null ? null : Math.max(0, end - position);
                if (lag != null) {
                    totalLag += lag;
                }
                // Owner fields stay null for partitions that have a commit but no current
                // assignee.
                MemberDescription owner = owners.get(tp);
                partitions.add(new GroupPartitionOffset(
                        tp.topic(), tp.partition(), position, start, end, lag,
                        owner == null ? null : owner.consumerId(),
                        owner == null ? null : owner.clientId(),
                        owner == null ? null : owner.host()));
            }
            // The coordinator id is null when the description carries no coordinator node.
            return new ConsumerGroupDetail(
                    groupId,
                    stateOf(description),
                    typeOf(description),
                    description.partitionAssignor(),
                    description.coordinator() == null ? null : description.coordinator().id(),
                    description.isSimpleConsumerGroup(),
                    totalLag,
                    members,
                    partitions);
        });
    }

    /**
     * Consumer groups with committed offsets on {@code topicName} — lag measured on that
     * topic only. At most the configured maximum of groups is scanned; {@code truncated}
     * reports whether more exist.
     */
    public TopicConsumers forTopic(UUID clusterId, String topicName) {
        // Read once, before entering the admin callback.
        int maxGroups = properties.dashboard().maxConsumerGroups();
        return adminClientManager.execute(clusterId, admin -> {
            // The description is discarded; the call runs before any group work, so any error it
            // raises for the topic ends the request early.
            KafkaSupport.describeTopic(admin, topicName);
            List<GroupListing> groups = listConsumerGroups(admin);
            // Only the first maxGroups groups in id order are scanned: with 120 groups and a cap
            // of 100, 100 are scanned and truncated is true.
            List<String> scanned =
                    groups.stream().limit(maxGroups).map(GroupListing::groupId).toList();
            boolean truncated = groups.size() > scanned.size();
            if (scanned.isEmpty()) {
                return new TopicConsumers(List.of(), truncated);
            }

            Map<String, Map<TopicPartition, OffsetAndMetadata>> onTopic = new HashMap<>();
            // Keeps only this topic's partitions; groups with no commits on it are left out of
            // onTopic entirely.
            committedOffsets(admin, scanned).forEach((group, offsets) -> {
                Map<TopicPartition, OffsetAndMetadata> mine = offsets.entrySet().stream()
                        .filter(e -> e.getKey().topic().equals(topicName) && e.getValue() != null)
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
                if (!mine.isEmpty()) {
                    onTopic.put(group, mine);
                }
            });
            if (onTopic.isEmpty()) {
                return new TopicConsumers(List.of(), truncated);
            }

            // Only groups with offsets on the topic are described, in a single batch call.
            Map<String, ConsumerGroupDescription> described =
                    KafkaSupport.get(admin.describeConsumerGroups(onTopic.keySet()).all());
            Map<TopicPartition, ListOffsetsResult.ListOffsetsResultInfo> ends =
                    listOffsets(admin, committedPartitions(onTopic), OffsetSpec.latest());
            List<TopicConsumerGroup> result = onTopic.entrySet().stream().map(e -> {
                ConsumerGroupDescription d = described.get(e.getKey());
                // The partitions count is the number of this topic's partitions the group has
                // committed on, not the topic's partition count.
                return new TopicConsumerGroup(
                        e.getKey(),
                        d == null ? GroupState.UNKNOWN.name() : stateOf(d),
                        d == null ? 0 : d.members().size(),
                        e.getValue().size(),
                        lagOf(e.getValue(), ends));
            }).sorted(Comparator.comparing(TopicConsumerGroup::groupId)).toList();
            return new TopicConsumers(result, truncated);
        });
    }

    // --- helpers -------------------------------------------------------------------

    /** Describes one group, translating a missing or unknown group to 404. */
    static ConsumerGroupDescription describe(Admin admin, String groupId) {
        try {
            // Blocks on the future directly, rather than through KafkaSupport.get, so the
            // ExecutionException cause can be inspected below.
            ConsumerGroupDescription d = admin.describeConsumerGroups(List.of(groupId))
                    .all().get().get(groupId);
            if (d == null) {
                throw NotFoundException.of("Consumer group", groupId);
            }
            return d;
        } catch (ExecutionException e) {
            // An unknown group id becomes a 404; any other cause goes through
            // KafkaSupport.translate, using the wrapper itself when there is no cause.
            if (e.getCause() instanceof GroupIdNotFoundException) {
                throw NotFoundException.of("Consumer group", groupId);
            }
            throw KafkaSupport.translate(e.getCause() != null ? e.getCause() : e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before translating, so callers up the stack can still
            // see the interruption.
            Thread.currentThread().interrupt();
            throw KafkaSupport.translate(e);
        }
    }

    /** All consumer groups in the cluster, sorted by id. */
    static List<GroupListing> listConsumerGroups(Admin admin) {
        // Sorting by id gives list its stable page boundaries and makes forTopic's cap always take
        // the same groups.
        return KafkaSupport.get(admin.listGroups(ListGroupsOptions.forConsumerGroups()).all()).stream()
                .sorted(Comparator.comparing(GroupListing::groupId))
                .toList();
    }

    /** Committed offsets per group in one batch; null entries (group "has no offset") are dropped. */
    static Map<String, Map<TopicPartition, OffsetAndMetadata>> committedOffsets(
            Admin admin, Collection<String> groups) {
        // A default spec names no partitions, so each group's offsets on all its partitions are
        // returned. Collectors.toMap throws IllegalStateException if the same group id appears
        // twice in the input.
        Map<String, ListConsumerGroupOffsetsSpec> specs = groups.stream()
                .collect(Collectors.toMap(g -> g, g -> new ListConsumerGroupOffsetsSpec()));
        Map<String, Map<TopicPartition, OffsetAndMetadata>> result = new HashMap<>();
        // Every group in the response gets an entry, even an empty one, so callers can use
        // getOrDefault or get without special cases.
        KafkaSupport.get(admin.listConsumerGroupOffsets(specs).all()).forEach((group, offsets) -> {
            Map<TopicPartition, OffsetAndMetadata> present = new HashMap<>();
            offsets.forEach((tp, o) -> {
                if (o != null) {
                    present.put(tp, o);
                }
            });
            result.put(group, present);
        });
        return result;
    }

    /**
     * One listOffsets call for all partitions; an empty input skips the round trip entirely, and a
     * partition of a deleted topic is left out.
     */
    static Map<TopicPartition, ListOffsetsResult.ListOffsetsResultInfo> listOffsets(
            Admin admin, Collection<TopicPartition> partitions, OffsetSpec spec) {
        // Skips the broker round trip when there is nothing to look up, such as a page whose
        // groups have no commits.
        if (partitions.isEmpty()) {
            return Map.of();
        }
        return KafkaSupport.offsets(admin, partitions, spec);
    }

    /**
     * A null state is shown as UNKNOWN instead of failing on name().
     */
    static String stateOf(ConsumerGroupDescription d) {
        return d.groupState() == null ? GroupState.UNKNOWN.name() : d.groupState().name();
    }

    /** Sorts partitions by topic name then partition number. */
    static final Comparator<TopicPartition> PARTITION_ORDER =
            Comparator.comparing(TopicPartition::topic).thenComparingInt(TopicPartition::partition);

    private static String typeOf(ConsumerGroupDescription d) {
        return d.type() == null ? null : d.type().name();
    }

    /**
     * The union across all groups lets one listOffsets call cover every group at once; a partition
     * shared by several groups is requested only once.
     */
    private static Set<TopicPartition> committedPartitions(
            Map<String, Map<TopicPartition, OffsetAndMetadata>> byGroup) {
        return byGroup.values().stream().flatMap(m -> m.keySet().stream()).collect(Collectors.toSet());
    }

    /** Summed lag over committed partitions; partitions missing an end offset are skipped. */
    private static long lagOf(
            Map<TopicPartition, OffsetAndMetadata> committed,
            Map<TopicPartition, ListOffsetsResult.ListOffsetsResultInfo> ends) {
        // With end offsets 50 and 30 and commits 40 and 35, the lag is 10 + 0 = 10.
        long lag = 0;
        for (Map.Entry<TopicPartition, OffsetAndMetadata> e : committed.entrySet()) {
            ListOffsetsResult.ListOffsetsResultInfo end = ends.get(e.getKey());
            if (end != null) {
                lag += Math.max(0, end.offset() - e.getValue().offset());
            }
        }
        return lag;
    }

    /**
     * Used where a partition has no offset result, such as a partition of a deleted topic.
     */
    private static long offsetOr(ListOffsetsResult.ListOffsetsResultInfo info, long fallback) {
        return info == null ? fallback : info.offset();
    }
}
