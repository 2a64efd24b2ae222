/*
 * Reads records from a topic through short-lived consumers that are assigned partitions directly
 * rather than joining a group. Both browse and streamTail first call resolvePartitions, which
 * describes the topic through the admin client and rejects an unknown partition before any
 * consumer is opened. They then open a consumer with a random id suffix and assign the partitions.
 * browse seeks per StartPosition and polls until a limit, the end or a run of empty polls, while
 * streamTail seeks to the end and polls until told to stop. Each consumed record passes through
 * toRecord, and the only state kept between calls is the injected collaborators and the poll
 * timeout.
 */
package com.lorvera.platform.message.service;

import com.lorvera.platform.common.config.LorveraKafkaProperties;
import com.lorvera.platform.common.error.NotFoundException;
import com.lorvera.platform.kafka.AdminClientManager;
import com.lorvera.platform.kafka.ClusterConnection;
import com.lorvera.platform.kafka.ClusterConnectionProvider;
import com.lorvera.platform.kafka.KafkaClientFactory;
import com.lorvera.platform.kafka.KafkaSupport;
import com.lorvera.platform.message.dto.MessageHeader;
import com.lorvera.platform.message.dto.MessagePage;
import com.lorvera.platform.message.dto.MessageRecord;
import com.lorvera.platform.message.dto.StartPosition;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndTimestamp;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.TopicPartitionInfo;
import org.springframework.stereotype.Service;

/**
 * Consumes topic messages: a bounded browse with a start position, and an unbounded tail for live
 * streaming. Each call uses a fresh, manually-assigned consumer (no group membership).
 */
@Service
public class MessageReadService {

    // Consecutive empty polls before a bounded browse gives up on reaching the end offsets.
    private static final int MAX_EMPTY_POLLS = 3;

    private final ClusterConnectionProvider connectionProvider;
    private final KafkaClientFactory clientFactory;
    private final AdminClientManager adminClientManager;
    /**
     * Read once at construction; every poll in both loops blocks for up to this long when no
     * records are ready.
     */
    private final Duration pollTimeout;

    public MessageReadService(
            ClusterConnectionProvider connectionProvider,
            KafkaClientFactory clientFactory,
            AdminClientManager adminClientManager,
            LorveraKafkaProperties properties) {
        this.connectionProvider = connectionProvider;
        this.clientFactory = clientFactory;
        this.adminClientManager = adminClientManager;
        this.pollTimeout = properties.consumer().pollTimeout();
    }

    /**
     * Reads up to {@code limit} messages starting per {@code position}.
     *
     * @param partition a partition to read, or null for all partitions
     * @param offset start offset (used when position = OFFSET)
     * @param timestamp start timestamp in epoch millis (used when position = TIMESTAMP)
     */
    public MessagePage browse(
            UUID clusterId,
            String topic,
            Integer partition,
            StartPosition position,
            Long offset,
            Long timestamp,
            int limit) {
        // Runs before the connection and consumer are created, so a missing partition fails with
        // NotFoundException without opening a consumer.
        List<TopicPartition> partitions = resolvePartitions(clusterId, topic, partition);
        ClusterConnection connection = connectionProvider.getConnection(clusterId);

        try (KafkaConsumer<byte[], byte[]> consumer =
                clientFactory.createConsumer(connection, "lorvera-browse-" + UUID.randomUUID())) {
            consumer.assign(partitions);
            // Beginning and end offsets are taken once as a snapshot; they drive the seek and the
            // atEnd check and are returned with the page.
            Map<TopicPartition, Long> beginnings = consumer.beginningOffsets(partitions);
            Map<TopicPartition, Long> ends = consumer.endOffsets(partitions);

            seek(consumer, partitions, position, offset, timestamp, beginnings, ends, limit);

            List<MessageRecord> records = new ArrayList<>();
            int emptyPolls = 0;
            // The loop does not stop at the snapshot ends, so records written after the snapshot
            // can still fill the page; it stops only on the limit, atEnd or consecutive empty
            // polls. With limit zero or below the loop never runs.
            while (records.size() < limit) {
                ConsumerRecords<byte[], byte[]> polled = consumer.poll(pollTimeout);
                if (polled.isEmpty()) {
                    // atEnd is checked only after an empty poll, so reaching the snapshot end
                    // mid-batch does not stop reading.
                    if (atEnd(consumer, partitions, ends)) break;
                    if (++emptyPolls >= MAX_EMPTY_POLLS) break;
                    continue;
                }
                // Reset on any non-empty poll, so MAX_EMPTY_POLLS counts only consecutive empty
                // polls.
                emptyPolls = 0;
                for (ConsumerRecord<byte[], byte[]> record : polled) {
                    records.add(toRecord(record));
                    // Stops mid-batch once the limit is hit; the rest of that poll's records are
                    // dropped. With several partitions, which records make the page depends on the
                    // order the consumer returns them.
                    if (records.size() >= limit) break;
                }
            }
            // Poll order across partitions is not sorted, so the page is put in partition, then
            // offset, order before returning.
            records.sort(
                    Comparator.comparingInt(MessageRecord::partition)
                            .thenComparingLong(MessageRecord::offset));
            // The third argument is true whenever the page reached the limit, even if no further
            // records exist, and also when limit is zero or below.
            return new MessagePage(
                    records,
                    records.size(),
                    records.size() >= limit,
                    byPartition(beginnings),
                    byPartition(ends));
        }
    }

    /**
     * Streams new messages as they arrive, from the end of the selected partitions, until {@code
     * keepGoing} returns false. Keeps consuming past a gap of empty polls so a slow stream doesn't
     * end prematurely.
     */
    public void streamTail(
            UUID clusterId,
            String topic,
            Integer partition,
            Consumer<MessageRecord> onRecord,
            BooleanSupplier keepGoing) {
        List<TopicPartition> partitions = resolvePartitions(clusterId, topic, partition);
        ClusterConnection connection = connectionProvider.getConnection(clusterId);

        try (KafkaConsumer<byte[], byte[]> consumer =
                clientFactory.createConsumer(connection, "lorvera-tail-" + UUID.randomUUID())) {
            consumer.assign(partitions);
            // Starts at the current end, so only records written after this point are delivered;
            // there is no empty-poll cutoff, so quiet periods just keep polling.
            consumer.seekToEnd(partitions);
            // keepGoing and the interrupt flag are checked only between polls, so stopping can
            // take up to one pollTimeout.
            while (keepGoing.getAsBoolean() && !Thread.currentThread().isInterrupted()) {
                ConsumerRecords<byte[], byte[]> polled = consumer.poll(pollTimeout);
                for (ConsumerRecord<byte[], byte[]> record : polled) {
                    // Rechecked per record so a stop request takes effect inside a batch, skipping
                    // that batch's remaining records.
                    if (!keepGoing.getAsBoolean()) break;
                    onRecord.accept(toRecord(record));
                }
            }
        }
    }

    /** Resolves a specific partition (validating it exists) or all partitions of the topic. */
    public List<TopicPartition> resolvePartitions(UUID clusterId, String topic, Integer partition) {
        return adminClientManager.execute(
                clusterId,
                admin -> {
                    // Ids are sorted ascending, so the all-partitions result lists partitions in
                    // id order.
                    List<Integer> partitionIds =
                            KafkaSupport.describeTopic(admin, topic).partitions().stream()
                                    .map(TopicPartitionInfo::partition)
                                    .sorted()
                                    .toList();
                    if (partition != null) {
                        if (!partitionIds.contains(partition)) {
                            throw new NotFoundException(
                                    "Partition " + partition + " not found on topic " + topic);
                        }
                        return List.of(new TopicPartition(topic, partition));
                    }
                    return partitionIds.stream().map(p -> new TopicPartition(topic, p)).toList();
                });
    }

    /** Converts a consumed record, rendering key, value and header values for display. */
    public static MessageRecord toRecord(ConsumerRecord<byte[], byte[]> record) {
        PayloadDecoder.Decoded key = PayloadDecoder.decode(record.key());
        PayloadDecoder.Decoded value = PayloadDecoder.decode(record.value());
        List<MessageHeader> headers = new ArrayList<>();
        // Headers keep their record order, and repeated keys each produce a separate entry.
        record.headers()
                .forEach(
                        h -> {
                            PayloadDecoder.Decoded hv = PayloadDecoder.decode(h.value());
                            headers.add(new MessageHeader(h.key(), hv.value(), hv.encoding()));
                        });
        return new MessageRecord(
                record.partition(),
                record.offset(),
                record.timestamp(),
                record.timestampType().name(),
                key.value(),
                key.encoding(),
                value.value(),
                value.encoding(),
                record.serializedKeySize(),
                record.serializedValueSize(),
                headers);
    }

    private void seek(
            KafkaConsumer<byte[], byte[]> consumer,
            List<TopicPartition> partitions,
            StartPosition position,
            Long offset,
            Long timestamp,
            Map<TopicPartition, Long> beginnings,
            Map<TopicPartition, Long> ends,
            int limit) {
        switch (position) {
            // EARLIEST starts every partition at its snapshot beginning offset.
            case EARLIEST -> partitions.forEach(tp -> consumer.seek(tp, beginnings.get(tp)));
            case LATEST -> {
                // Spreads the limit across partitions, rounding up and never below one; e.g. limit
                // 50 over 3 partitions gives 17. With end 100 and beginning 90, the seek is
                // max(90, 83) = 90.
                int perPartition = Math.max(1, (int) Math.ceil((double) limit / partitions.size()));
                partitions.forEach(
                        tp ->
                                consumer.seek(
                                        tp, Math.max(beginnings.get(tp), ends.get(tp) - perPartition)));
            }
            case OFFSET -> {
                // A null offset means 0. The target is clamped into each partition's range, e.g.
                // with beginning 10 and end 40, target 5 seeks to 10 and target 70 seeks to 40.
                long target = offset == null ? 0 : offset;
                partitions.forEach(
                        tp -> consumer.seek(tp, Math.min(Math.max(target, beginnings.get(tp)), ends.get(tp))));
            }
            case TIMESTAMP -> {
                // A null timestamp means 0, which resolves to the earliest available record.
                long ts = timestamp == null ? 0 : timestamp;
                Map<TopicPartition, Long> query = new HashMap<>();
                partitions.forEach(tp -> query.put(tp, ts));
                Map<TopicPartition, OffsetAndTimestamp> found = consumer.offsetsForTimes(query);
                partitions.forEach(
                        tp -> {
                            OffsetAndTimestamp at = found.get(tp);
                            // offsetsForTimes gives the earliest offset whose timestamp is at or
                            // after ts, or null when there is none; in that case the partition
                            // seeks to its snapshot end.
                            consumer.seek(tp, at != null ? at.offset() : ends.get(tp));
                        });
            }
        }
    }

    private boolean atEnd(
            KafkaConsumer<byte[], byte[]> consumer,
            List<TopicPartition> partitions,
            Map<TopicPartition, Long> ends) {
        for (TopicPartition tp : partitions) {
            // True only when every partition's position has reached its snapshot end; any
            // partition still behind means more to read.
            if (consumer.position(tp) < ends.get(tp)) return false;
        }
        return true;
    }

    private static Map<Integer, Long> byPartition(Map<TopicPartition, Long> source) {
        Map<Integer, Long> result = new HashMap<>();
        // Drops the topic name and keys by partition number; all entries belong to one topic, so
        // numbers do not collide.
        source.forEach((tp, offset) -> result.put(tp.partition(), offset));
        return result;
    }
}
