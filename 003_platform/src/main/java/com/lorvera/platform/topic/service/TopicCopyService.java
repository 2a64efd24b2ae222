package com.lorvera.platform.topic.service;

import com.lorvera.platform.common.config.LorveraKafkaProperties;
import com.lorvera.platform.common.error.ApiException;
import com.lorvera.platform.common.error.ConflictException;
import com.lorvera.platform.common.error.NotFoundException;
import com.lorvera.platform.kafka.AdminClientManager;
import com.lorvera.platform.kafka.ClusterConnection;
import com.lorvera.platform.kafka.ClusterConnectionProvider;
import com.lorvera.platform.kafka.KafkaClientFactory;
import com.lorvera.platform.kafka.KafkaSupport;
import com.lorvera.platform.topic.dto.TopicCopyStatus;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.ListOffsetsOptions;
import org.apache.kafka.clients.admin.ListOffsetsResult;
import org.apache.kafka.clients.admin.OffsetSpec;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.IsolationLevel;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.TopicPartitionInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Service;

/**
 * Server-side copy of every message of a topic into another, running as an in-memory job while the
 * node lives. Records are read back and re-produced into the target topic.
 *
 * <h3>What is copied</h3>
 * A snapshot is taken when the job starts — the start and end offsets of every source partition —
 * and only that range is copied. Anything produced while the job runs is left out, so the copy
 * always terminates and never chases a topic that is still receiving writes.
 *
 * <p>The snapshot is aligned with what a {@code read_committed} consumer can actually read:
 * <ul>
 *   <li>the <em>start</em> offset is the earliest offset, read under the default isolation
 *       level;</li>
 *   <li>the <em>end</em> offset is read as {@code read_committed}, because records at or beyond the
 *       last stable offset are never delivered — waiting for them would stall forever.</li>
 * </ul>
 * A copy that stops making progress before reaching its end offsets fails rather than completing.
 *
 * <p>Each record goes to the target partition given by its source partition index modulo the
 * target's partition count.
 */
@Service
public class TopicCopyService implements DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(TopicCopyService.class);

    /** No forward progress reading the source for this long fails the copy. */
    private static final Duration STALL_TIMEOUT = Duration.ofSeconds(60);
    /** Finished jobs stick around this long so the UI can show the outcome, then are forgotten. */
    private static final Duration KEEP_FINISHED = Duration.ofHours(1);

    /** Largest request the copy producer may send. */
    private static final int MAX_MESSAGE_BYTES = 67_108_864;

    private final AdminClientManager adminClientManager;
    private final ClusterConnectionProvider connectionProvider;
    private final KafkaClientFactory clientFactory;
    private final Duration pollTimeout;
    private final Map<UUID, Job> jobs = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();

    public TopicCopyService(AdminClientManager adminClientManager,
                            ClusterConnectionProvider connectionProvider,
                            KafkaClientFactory clientFactory,
                            LorveraKafkaProperties properties) {
        this.adminClientManager = adminClientManager;
        this.connectionProvider = connectionProvider;
        this.clientFactory = clientFactory;
        this.pollTimeout = properties.consumer().pollTimeout();
    }

    /** Starts copying {@code source} into {@code target} and returns the job to follow. */
    public TopicCopyStatus start(UUID clusterId, String source, String target) {
        if (source.equals(target)) {
            throw ApiException.badRequest("A topic can't be copied into itself");
        }
        forgetOldJobs();

        // Fails before a job exists if either topic can't be described.
        Snapshot snapshot = adminClientManager.execute(clusterId, admin -> snapshot(admin, source, target));

        Job job = new Job(UUID.randomUUID(), clusterId, source, target, snapshot);
        synchronized (jobs) {
            boolean busy = jobs.values().stream().anyMatch(j ->
                j.clusterId.equals(clusterId) && j.target.equals(target) && j.isRunning());
            if (busy) {
                throw new ConflictException("Messages are already being copied into '" + target + "'");
            }
            jobs.put(job.id, job);
        }
        log.info("Copying {} message(s) from '{}' to '{}' (job {})",
            snapshot.total(), source, target, job.id);
        executor.submit(() -> run(job));
        return job.status();
    }

    public TopicCopyStatus get(UUID clusterId, UUID jobId) {
        return find(clusterId, jobId).status();
    }

    /** Jobs whose target is the given topic, newest first — what the topic screen shows. */
    public List<TopicCopyStatus> forTarget(UUID clusterId, String target) {
        return jobs.values().stream()
            .filter(j -> j.clusterId.equals(clusterId) && j.target.equals(target))
            .sorted(Comparator.comparing((Job j) -> j.startedAt).reversed())
            .map(Job::status)
            .toList();
    }

    public TopicCopyStatus cancel(UUID clusterId, UUID jobId) {
        Job job = find(clusterId, jobId);
        job.cancelRequested = true;
        return job.status();
    }

    @Override
    public void destroy() {
        // The copy loops observe the flag between polls, so shutdown is prompt rather than running
        // the remaining snapshot out.
        jobs.values().forEach(j -> j.cancelRequested = true);
        executor.shutdownNow();
    }

    private Job find(UUID clusterId, UUID jobId) {
        Job job = jobs.get(jobId);
        if (job == null || !job.clusterId.equals(clusterId)) {
            throw NotFoundException.of("Topic copy", jobId);
        }
        return job;
    }

    private void forgetOldJobs() {
        Instant cutoff = Instant.now().minus(KEEP_FINISHED);
        jobs.values().removeIf(j -> j.finishedAt != null && j.finishedAt.isBefore(cutoff));
    }

    /** Reads both topics and computes the copied range while the admin connection is held. */
    private static Snapshot snapshot(Admin admin, String source, String target) {
        List<TopicPartitionInfo> sourcePartitions =
            KafkaSupport.describeTopic(admin, source).partitions();
        List<TopicPartitionInfo> targetPartitions =
            KafkaSupport.describeTopic(admin, target).partitions();

        Map<TopicPartition, OffsetSpec> earliest = new HashMap<>();
        Map<TopicPartition, OffsetSpec> latest = new HashMap<>();
        for (TopicPartitionInfo p : sourcePartitions) {
            TopicPartition tp = new TopicPartition(source, p.partition());
            earliest.put(tp, OffsetSpec.earliest());
            latest.put(tp, OffsetSpec.latest());
        }
        Map<TopicPartition, ListOffsetsResult.ListOffsetsResultInfo> starts =
            KafkaSupport.get(admin.listOffsets(earliest).all());
        Map<TopicPartition, ListOffsetsResult.ListOffsetsResultInfo> ends =
            KafkaSupport.get(admin.listOffsets(latest, new ListOffsetsOptions(IsolationLevel.READ_COMMITTED)).all());

        Map<Integer, long[]> ranges = new HashMap<>();
        starts.forEach((tp, start) ->
            ranges.put(tp.partition(), new long[] {start.offset(), ends.get(tp).offset()}));

        return new Snapshot(ranges, targetPartitions.size());
    }

    private void run(Job job) {
        Thread.currentThread().setName("lorvera-topic-copy-" + job.id);
        AtomicReference<Exception> sendError = new AtomicReference<>();
        try {
            ClusterConnection connection = connectionProvider.getConnection(job.clusterId);
            try (KafkaConsumer<byte[], byte[]> consumer = clientFactory.createConsumer(connection,
                    "lorvera-copy-" + job.id, Map.of(ConsumerConfig.ISOLATION_LEVEL_CONFIG, "read_committed"));
                KafkaProducer<byte[], byte[]> producer = clientFactory.createProducer(connection,
                    Map.of(ProducerConfig.MAX_REQUEST_SIZE_CONFIG, MAX_MESSAGE_BYTES,
                        ProducerConfig.BUFFER_MEMORY_CONFIG, 2L * MAX_MESSAGE_BYTES))) {
                copy(job, consumer, producer, sendError);
                producer.flush();
            }
            if (sendError.get() != null) {
                job.fail("Writing to '" + job.target + "' failed: " + describe(sendError.get()));
            } else {
                // copy() throws when reading stalls short of the end offsets, so the only way here
                // with messages unread is a cancellation.
                if (job.cancelRequested) {
                    job.finish("CANCELLED");
                } else {
                    job.finish("COMPLETED");
                }
            }
        } catch (Exception e) {
            job.fail(e instanceof StalledException
                ? e.getMessage()
                : "The copy failed: " + describe(e));
        }
        log.info("Copy {} from '{}' to '{}' ended {}: {} message(s) copied{}",
            job.id, job.source, job.target, job.state, job.copied.get(),
            job.error == null ? "" : " (" + job.error + ")");
    }

    private void copy(Job job,
                      KafkaConsumer<byte[], byte[]> consumer,
                      KafkaProducer<byte[], byte[]> producer,
                      AtomicReference<Exception> sendError) {
        Map<TopicPartition, long[]> pending = new HashMap<>();
        job.snapshot.ranges().forEach((partition, range) -> {
            if (range[1] > range[0]) {
                pending.put(new TopicPartition(job.source, partition), range);
            }
        });
        if (pending.isEmpty()) {
            return;
        }
        consumer.assign(new ArrayList<>(pending.keySet()));
        pending.forEach((tp, range) -> consumer.seek(tp, range[0]));

        Instant lastProgress = Instant.now();
        while (!pending.isEmpty() && !job.cancelRequested && sendError.get() == null) {
            for (ConsumerRecord<byte[], byte[]> r : consumer.poll(pollTimeout)) {
                long[] range = pending.get(new TopicPartition(r.topic(), r.partition()));
                if (range == null || r.offset() >= range[1]) {
                    continue;
                }
                // Same key, value, timestamp and headers as the original; the source partition is
                // folded onto the target's partition count.
                ProducerRecord<byte[], byte[]> copy = new ProducerRecord<>(job.target,
                    r.partition() % job.snapshot.targetPartitions(),
                    r.timestamp(), r.key(), r.value(), r.headers());
                producer.send(copy, (metadata, error) -> {
                    if (error != null) {
                        sendError.compareAndSet(null, error);
                    } else {
                        job.copied.incrementAndGet();
                    }
                });
            }

            // A partition counts as finished only once everything below its end offset has been
            // *read* — copied counts producer acks, which come slightly after the positions move.
            List<TopicPartition> done = new ArrayList<>();
            long read = 0;
            for (Map.Entry<TopicPartition, long[]> e : pending.entrySet()) {
                long[] range = e.getValue();
                long position = Math.min(consumer.position(e.getKey()), range[1]);
                job.positions.put(e.getKey().partition(), position);
                read += position;
                if (position >= range[1]) {
                    done.add(e.getKey());
                }
            }
            if (read != job.lastRead) {
                job.lastRead = read;
                lastProgress = Instant.now();
            } else if (Duration.between(lastProgress, Instant.now()).compareTo(STALL_TIMEOUT) > 0) {
                // A range is computed from watermarks, and a watermark is an upper bound, not a
                // promise: transaction markers and compacted records consume offsets without ever
                // being delivered.
                throw new StalledException("The copy stopped making progress reading '" + job.source + "'.");
            }
            if (!done.isEmpty()) {
                done.forEach(pending::remove);
                consumer.pause(done);
            }
        }
    }

    private static String describe(Throwable e) {
        Throwable root = e;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root.getMessage() != null ? root.getMessage() : root.getClass().getSimpleName();
    }

    /** Ranges are copied as [start, end) per source partition. */
    private record Snapshot(Map<Integer, long[]> ranges, int targetPartitions) {

        long total() {
            return ranges.values().stream().mapToLong(r -> Math.max(0, r[1] - r[0])).sum();
        }
    }

    /** Raised when a copy can no longer advance — reported as the job's failure. */
    private static final class StalledException extends RuntimeException {

        StalledException(String message) {
            super(message);
        }
    }

    /** Mutable job state shared between the worker thread and the status readers. */
    private static final class Job {

        final UUID id;
        final UUID clusterId;
        final String source;
        final String target;
        final Snapshot snapshot;
        final Instant startedAt = Instant.now();
        final AtomicLong copied = new AtomicLong();
        final Map<Integer, Long> positions = new ConcurrentHashMap<>();

        volatile String state = "RUNNING";
        volatile String error;
        volatile Instant finishedAt;
        volatile boolean cancelRequested;
        long lastRead = -1;

        Job(UUID id, UUID clusterId, String source, String target, Snapshot snapshot) {
            this.id = id;
            this.clusterId = clusterId;
            this.source = source;
            this.target = target;
            this.snapshot = snapshot;
        }

        boolean isRunning() {
            return "RUNNING".equals(state);
        }

        void finish(String finalState) {
            this.finishedAt = Instant.now();
            this.state = finalState;
        }

        void fail(String message) {
            this.error = message;
            finish("FAILED");
        }

        TopicCopyStatus status() {
            long total = snapshot.total();
            double progress;
            if ("COMPLETED".equals(state) || total == 0) {
                progress = "RUNNING".equals(state) ? 0.0 : 1.0;
            } else {
                long read = 0;
                for (Map.Entry<Integer, long[]> e : snapshot.ranges().entrySet()) {
                    long start = e.getValue()[0];
                    read += Math.max(0, positions.getOrDefault(e.getKey(), start) - start);
                }
                progress = Math.min(1.0, read / (double) total);
            }
            return new TopicCopyStatus(id, source, target, state, total, copied.get(),
                progress, error, startedAt, finishedAt);
        }
    }
}
