/*
 * Changes topics on one Kafka cluster: create, delete, raise the partition count, edit config,
 * clone and rename. Every write goes through await, which blocks on the admin future inside
 * AdminClientManager.execute. await turns an existing topic into a conflict error, an unknown
 * topic into not-found, and invalid settings into a bad request. Clone and rename share
 * readCloneSpec and createFromSpec, which copy the partition count, replication factor and
 * explicitly set configs; rename then deletes the source. Reads and writes happen in separate
 * execute calls, so the state read before a change is not locked against other clients.
 */
package com.lorvera.platform.topic.service;

import com.lorvera.platform.common.error.ApiException;
import com.lorvera.platform.common.error.ConflictException;
import com.lorvera.platform.common.error.NotFoundException;
import com.lorvera.platform.kafka.AdminClientManager;
import com.lorvera.platform.kafka.KafkaSupport;
import com.lorvera.platform.topic.dto.CreateTopicRequest;
import com.lorvera.platform.topic.dto.TopicConfigEntry;
import com.lorvera.platform.topic.dto.TopicConfigUpdateRequest;
import com.lorvera.platform.topic.dto.TopicSummary;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AlterConfigOp;
import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.clients.admin.NewPartitions;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.TopicCollection;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.errors.InvalidConfigurationException;
import org.apache.kafka.common.errors.InvalidPartitionsException;
import org.apache.kafka.common.errors.InvalidReplicationFactorException;
import org.apache.kafka.common.errors.InvalidRequestException;
import org.apache.kafka.common.errors.TopicExistsException;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;
import org.springframework.stereotype.Service;

/** Topic mutations against a specific Kafka cluster: create, delete, add partitions, update config, clone, rename. */
@Service
public class TopicWriteService {

    private final AdminClientManager adminClientManager;

    public TopicWriteService(AdminClientManager adminClientManager) {
        this.adminClientManager = adminClientManager;
    }

    public TopicSummary create(UUID clusterId, CreateTopicRequest request) {
        // The name is trimmed once, and the trimmed form is used for creation, error messages and
        // the returned summary.
        String name = request.name().trim();
        NewTopic newTopic = new NewTopic(name, request.partitions(), (short) request.replicationFactor());
        Map<String, String> configs = request.configs();
        // Null or empty configs leave the NewTopic without overrides, so the broker's defaults
        // apply.
        if (configs != null && !configs.isEmpty()) {
            newTopic.configs(configs);
        }
        // If the name is taken, await turns TopicExistsException into a ConflictException naming
        // this topic.
        await(clusterId, admin -> admin.createTopics(List.of(newTopic)).all(), name);
        // The summary is built from the request rather than re-read from the cluster, and a
        // created topic is always reported as not internal.
        return new TopicSummary(name, false, request.partitions(), request.replicationFactor());
    }

    public void delete(UUID clusterId, String name) {
        // Deleting a topic that does not exist surfaces as NotFoundException through mapKafka.
        await(clusterId, admin -> admin.deleteTopics(TopicCollection.ofTopicNames(List.of(name))).all(), name);
    }

    public PartitionChange addPartitions(UUID clusterId, String name, int totalCount) {
        // The current count is read in its own execute call before the change, both to validate
        // the request and to report the previous count.
        int current = adminClientManager.execute(clusterId,
                admin -> KafkaSupport.describeTopic(admin, name).partitions().size());
        // Kafka can only grow partitions. For example, with 6 current, a total of 6 or 4 is
        // rejected, while 8 adds 2 partitions.
        if (totalCount <= current) {
            throw ApiException.badRequest(
                    "New partition count (%d) must be greater than the current count (%d)".formatted(totalCount, current));
        }
        // increaseTo takes the new total, not the number of partitions to add.
        await(clusterId, admin -> admin.createPartitions(Map.of(name, NewPartitions.increaseTo(totalCount))).all(), name);
        return new PartitionChange(current, totalCount);
    }

    /** Applies an incremental config change and returns the previous values together with the resulting config. */
    public ConfigChange updateConfig(UUID clusterId, String name, TopicConfigUpdateRequest request) {
        // Null lists count as empty; a request with nothing to set and nothing to reset is
        // rejected before any cluster call.
        Map<String, String> set = request.set() == null ? Map.of() : request.set();
        List<String> reset = request.reset() == null ? List.of() : request.reset();
        if (set.isEmpty() && reset.isEmpty()) {
            throw ApiException.badRequest("No configuration changes were provided");
        }

        ConfigResource resource = new ConfigResource(ConfigResource.Type.TOPIC, name);
        List<AlterConfigOp> ops = new ArrayList<>();
        // Keys in set become SET operations and keys in reset become DELETE operations, which
        // remove the topic override. A key listed in both produces two operations in one request.
        set.forEach((k, v) -> ops.add(new AlterConfigOp(new ConfigEntry(k, v), AlterConfigOp.OpType.SET)));
        reset.forEach(k -> ops.add(new AlterConfigOp(new ConfigEntry(k, null), AlterConfigOp.OpType.DELETE)));

        // Old values are snapshotted before the change, for the touched keys only. distinct
        // records a key listed in both lists once, and a key the broker does not report is stored
        // as null. LinkedHashMap keeps set keys before reset keys, so the result reads like
        // "{k1=v1, k2=null}".
        String previous = adminClientManager.execute(clusterId, admin -> {
            Config cfg = KafkaSupport.get(admin.describeConfigs(List.of(resource)).all()).get(resource);
            Map<String, String> prev = new LinkedHashMap<>();
            Stream.concat(set.keySet().stream(), reset.stream()).distinct()
                    .forEach(k -> {
                        ConfigEntry e = cfg.get(k);
                        prev.put(k, e == null ? null : e.value());
                    });
            return prev.toString();
        });

        // The change is applied only after the snapshot succeeds, so a failed read leaves the
        // topic untouched.
        await(clusterId, admin -> admin.incrementalAlterConfigs(Map.of(resource, ops)).all(), name);

        // Config is re-read after the change so the returned entries show the broker's resulting
        // values, sorted by name.
        List<TopicConfigEntry> current = adminClientManager.execute(clusterId, admin -> {
            Config cfg = KafkaSupport.get(admin.describeConfigs(List.of(resource)).all()).get(resource);
            return cfg.entries().stream().map(TopicWriteService::toConfigEntry)
                    .sorted(Comparator.comparing(TopicConfigEntry::name)).toList();
        });

        return new ConfigChange(previous, current);
    }

    /** Creates {@code newName} as a copy of {@code source}: same partitions, replication factor and configs (messages are not copied). */
    public TopicSummary clone(UUID clusterId, String source, String newName) {
        String target = newName.trim();
        // The source is read in one execute call and the target is created in another; a change to
        // the source in between is not reflected.
        CloneSpec spec = adminClientManager.execute(clusterId, admin -> readCloneSpec(admin, source));
        createFromSpec(clusterId, target, spec);
        return new TopicSummary(target, false, spec.partitions(), spec.replicationFactor());
    }

    /** Renames a topic: creates {@code newName} like the source (empty), then deletes the source. */
    public TopicSummary rename(UUID clusterId, String source, String newName) {
        String target = newName.trim();
        CloneSpec spec = adminClientManager.execute(clusterId, admin -> readCloneSpec(admin, source));
        // The target is created before the source is deleted, so a failed creation, such as a name
        // conflict, leaves the source intact.
        createFromSpec(clusterId, target, spec);
        // Errors from this delete carry the source name. If it fails, the new topic already exists
        // alongside the source.
        await(clusterId, admin -> admin.deleteTopics(TopicCollection.ofTopicNames(List.of(source))).all(), source);
        return new TopicSummary(target, false, spec.partitions(), spec.replicationFactor());
    }

    private void createFromSpec(UUID clusterId, String target, CloneSpec spec) {
        NewTopic newTopic = new NewTopic(target, spec.partitions(), (short) spec.replicationFactor());
        if (!spec.configs().isEmpty()) {
            newTopic.configs(spec.configs());
        }
        // Errors from creation name the target topic, so a clash reports the new name.
        await(clusterId, admin -> admin.createTopics(List.of(newTopic)).all(), target);
    }

    private static CloneSpec readCloneSpec(Admin admin, String source) {
        TopicDescription description = KafkaSupport.describeTopic(admin, source);
        int partitions = description.partitions().size();
        // A source with no partitions yields a replication factor of 1 here, so the NewTopic is
        // not asked for zero replicas.
        int replicationFactor = description.partitions().isEmpty() ? 1
                : description.partitions().get(0).replicas().size();
        ConfigResource resource = new ConfigResource(ConfigResource.Type.TOPIC, source);
        // Only entries that pass the filter below are kept, in the broker's order, in a
        // LinkedHashMap.
        Config cfg = KafkaSupport.get(admin.describeConfigs(List.of(resource)).all()).get(resource);
        Map<String, String> configs = new LinkedHashMap<>();
        for (ConfigEntry e : cfg.entries()) {
            // Copy only configs explicitly set on the topic, never cluster defaults or read-only broker settings.
            if (e.source() == ConfigEntry.ConfigSource.DYNAMIC_TOPIC_CONFIG
                    && e.value() != null && !e.isReadOnly()) {
                configs.put(e.name(), e.value());
            }
        }
        return new CloneSpec(partitions, replicationFactor, configs);
    }

    /**
     * Captures what clone and rename copy from a source topic: partition count, replication factor
     * and explicitly set configs.
     */
    private record CloneSpec(int partitions, int replicationFactor, Map<String, String> configs) {
    }

    /**
     * op only builds the future from the admin; get() blocks until the broker answers. The
     * ExecutionException cause is unwrapped so that mapKafka sees the Kafka exception type. The
     * interrupt flag is restored before translating an interruption.
     */
    private <T> T await(UUID clusterId, Function<Admin, KafkaFuture<T>> op, String topic) {
        return adminClientManager.execute(clusterId, admin -> {
            try {
                return op.apply(admin).get();
            } catch (ExecutionException e) {
                throw mapKafka(e.getCause() != null ? e.getCause() : e, topic);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw KafkaSupport.translate(e);
            }
        });
    }

    /**
     * Checks run in order: an existing topic becomes a conflict, an unknown topic becomes
     * not-found, and the four invalid-argument kinds become a bad request carrying Kafka's
     * message. Anything else is left to KafkaSupport.translate.
     */
    private static RuntimeException mapKafka(Throwable cause, String topic) {
        if (cause instanceof TopicExistsException) {
            return new ConflictException("A topic named '" + topic + "' already exists");
        }
        if (cause instanceof UnknownTopicOrPartitionException) {
            return new NotFoundException("Topic not found: " + topic);
        }
        if (cause instanceof InvalidReplicationFactorException || cause instanceof InvalidPartitionsException
                || cause instanceof InvalidConfigurationException || cause instanceof InvalidRequestException) {
            return ApiException.badRequest(cause.getMessage());
        }
        return KafkaSupport.translate(cause);
    }

    /**
     * Uses the same mapping as the read service, so config lists from reads and from updates have
     * the same shape.
     */
    private static TopicConfigEntry toConfigEntry(ConfigEntry e) {
        return new TopicConfigEntry(e.name(), e.value(), e.source().name(),
                e.isDefault(), e.isSensitive(), e.isReadOnly());
    }

    /** Outcome of a partition expansion. */
    public record PartitionChange(int previous, int current) {
    }

    /** Outcome of a config update. */
    public record ConfigChange(String previous, List<TopicConfigEntry> current) {
    }
}
