/*
 * Builds a ClusterDashboard for one cluster id. A single admin-client pass collects the cluster
 * id, controller, brokers, partition health and log-dir sizes. ConsumerLagService then summarizes
 * lag for the top groups, and JmxThroughputReader reads throughput from the connection's JMX URL.
 * HealthEvaluator rolls the broker count, controller and partition health into a status and
 * alerts. Brokers, partition lists, per-broker loads and storage are sorted, so the output order
 * does not depend on map or set iteration.
 */
package com.lorvera.platform.cluster.service;

import com.lorvera.platform.cluster.dto.BrokerInfo;
import com.lorvera.platform.cluster.dto.ClusterDashboard;
import com.lorvera.platform.cluster.dto.ClusterDashboard.BrokerLoad;
import com.lorvera.platform.cluster.dto.ClusterDashboard.BrokerStorage;
import com.lorvera.platform.cluster.dto.ClusterDashboard.PartitionHealth;
import com.lorvera.platform.cluster.dto.ClusterDashboard.PartitionRef;
import com.lorvera.platform.cluster.dto.ClusterDashboard.StorageSummary;
import com.lorvera.platform.cluster.dto.ClusterDashboard.TopicSize;
import com.lorvera.platform.jmx.JmxThroughputReader;
import com.lorvera.platform.kafka.AdminClientManager;
import com.lorvera.platform.kafka.ClusterConnectionProvider;
import com.lorvera.platform.kafka.KafkaSupport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.DescribeClusterResult;
import org.apache.kafka.clients.admin.ListTopicsOptions;
import org.apache.kafka.clients.admin.LogDirDescription;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.TopicPartitionInfo;
import org.springframework.stereotype.Service;

/**
 * Assembles a cluster's dashboard: brokers and controller, partition health, storage, consumer lag,
 * broker throughput and the health roll-up.
 */
@Service
public class ClusterDashboardService {

    /** Groups with the most lag shown on the dashboard. */
    private static final int TOP_GROUPS = 5;
    /** Largest topics shown on the dashboard. */
    private static final int TOP_TOPICS = 10;

    private final AdminClientManager adminClientManager;
    private final ClusterConnectionProvider connectionProvider;
    private final ConsumerLagService lagService;
    private final JmxThroughputReader throughputReader;
    private final HealthEvaluator healthEvaluator;

    public ClusterDashboardService(AdminClientManager adminClientManager,
                                   ClusterConnectionProvider connectionProvider,
                                   ConsumerLagService lagService,
                                   JmxThroughputReader throughputReader,
                                   HealthEvaluator healthEvaluator) {
        this.adminClientManager = adminClientManager;
        this.connectionProvider = connectionProvider;
        this.lagService = lagService;
        this.throughputReader = throughputReader;
        this.healthEvaluator = healthEvaluator;
    }

    public ClusterDashboard dashboard(UUID clusterId) {
        // metadata runs with the cluster's admin client; each KafkaSupport.get inside it waits on
        // one Kafka future in turn.
        Metadata metadata = adminClientManager.execute(clusterId, ClusterDashboardService::metadata);
        ClusterDashboard.LagSummary lag = lagService.summarize(clusterId, TOP_GROUPS);
        // The throughput reader takes the JMX URL from the stored connection, not from the admin
        // metadata.
        ClusterDashboard.ThroughputSummary throughput =
                throughputReader.read(connectionProvider.getConnection(clusterId).jmxUrl());
        // Health is judged from the same metadata snapshot that the dashboard shows.
        ClusterDashboard.Health health = healthEvaluator.evaluate(
                metadata.brokers().size(), metadata.controllerId(), metadata.partitions());
        return new ClusterDashboard(health.status(), health.alerts(), metadata.kafkaClusterId(),
                metadata.controllerId(), metadata.brokers().size(), metadata.brokers(),
                metadata.partitions(), metadata.storage(), lag, throughput, System.currentTimeMillis());
    }

    private static Metadata metadata(Admin admin) {
        DescribeClusterResult describe = admin.describeCluster();
        String kafkaClusterId = KafkaSupport.get(describe.clusterId());
        Collection<Node> nodes = KafkaSupport.get(describe.nodes());
        // May be null; in that case no broker is flagged as controller.
        Integer controllerId = KafkaSupport.activeControllerId(admin);
        List<BrokerInfo> brokers = nodes.stream()
                .sorted(Comparator.comparingInt(Node::id))
                .map(n -> new BrokerInfo(n.id(), n.host(), n.port(), n.rack(),
                        controllerId != null && n.id() == controllerId))
                .toList();
        Set<Integer> brokerIds = nodes.stream().map(Node::id).collect(Collectors.toSet());

        // Internal topics are included, so their partitions count toward health and load.
        Set<String> names = KafkaSupport.get(admin.listTopics(new ListTopicsOptions().listInternal(true)).names());
        // Empty sets skip the describe calls rather than sending requests with nothing in them.
        Collection<TopicDescription> topics = names.isEmpty() ? List.of()
                : KafkaSupport.get(admin.describeTopics(names).allTopicNames()).values();
        Map<Integer, Map<String, LogDirDescription>> logDirs = brokerIds.isEmpty() ? Map.of()
                : KafkaSupport.get(admin.describeLogDirs(brokerIds).allDescriptions());
        return new Metadata(kafkaClusterId, controllerId, brokers,
                partitionHealth(topics, brokerIds), storage(logDirs));
    }

    private static PartitionHealth partitionHealth(Collection<TopicDescription> topics, Set<Integer> brokerIds) {
        // Keyed by broker id in a TreeMap, so the leadership list comes out in id order. Slot 0
        // counts partitions led and slot 1 replicas hosted; every live broker is seeded, so an
        // idle one still shows 0/0.
        Map<Integer, int[]> load = new TreeMap<>();
        brokerIds.forEach(id -> load.put(id, new int[2]));
        List<PartitionRef> underReplicated = new ArrayList<>();
        List<PartitionRef> offline = new ArrayList<>();
        int total = 0;
        for (TopicDescription topic : topics) {
            for (TopicPartitionInfo p : topic.partitions()) {
                total++;
                // A missing or empty leader node means the partition has no leader and is listed
                // as offline.
                Integer leader = p.leader() == null || p.leader().isEmpty() ? null : p.leader().id();
                PartitionRef ref = new PartitionRef(topic.name(), p.partition(),
                        p.replicas().size(), p.isr().size(), leader);
                if (leader == null) {
                    offline.add(ref);
                } else {
                    // computeIfAbsent also adds ids that are not live brokers. Example: live
                    // brokers {1,2} and one partition led by 1 with replicas [1,2,3] give 1:[1,1],
                    // 2:[0,1], 3:[0,1], and broker 3 is reported offline.
                    load.computeIfAbsent(leader, id -> new int[2])[0]++;
                }
                // The partition is under-replicated when its ISR is smaller than its replica list,
                // for example 2 of 3. An offline partition can be counted here too.
                if (p.isr().size() < p.replicas().size()) {
                    underReplicated.add(ref);
                }
                p.replicas().forEach(r -> load.computeIfAbsent(r.id(), id -> new int[2])[1]++);
            }
        }
        Comparator<PartitionRef> order = Comparator.comparing(PartitionRef::topic)
                .thenComparingInt(PartitionRef::partition);
        underReplicated.sort(order);
        offline.sort(order);
        List<BrokerLoad> leadership = load.entrySet().stream()
                .map(e -> new BrokerLoad(e.getKey(), e.getValue()[0], e.getValue()[1]))
                .toList();
        // Ids that appear only through leaders or replicas, not among the described brokers.
        List<Integer> offlineBrokerIds = load.keySet().stream()
                .filter(id -> !brokerIds.contains(id))
                .toList();
        return new PartitionHealth(total, underReplicated.size(), offline.size(),
                underReplicated, offline, leadership, offlineBrokerIds);
    }

    private static StorageSummary storage(Map<Integer, Map<String, LogDirDescription>> logDirs) {
        Map<String, Long> byTopic = new HashMap<>();
        List<BrokerStorage> byBroker = new ArrayList<>();
        long total = 0;
        // Copied into a TreeMap so the per-broker storage is listed in broker id order.
        for (Map.Entry<Integer, Map<String, LogDirDescription>> broker : new TreeMap<>(logDirs).entrySet()) {
            long brokerBytes = 0;
            for (LogDirDescription dir : broker.getValue().values()) {
                for (var replica : dir.replicaInfos().entrySet()) {
                    brokerBytes += replica.getValue().size();
                    // Every replica's size is added, so a topic with three replicas counts each
                    // copy once per broker holding it.
                    byTopic.merge(replica.getKey().topic(), replica.getValue().size(), Long::sum);
                }
            }
            byBroker.add(new BrokerStorage(broker.getKey(), brokerBytes));
            total += brokerBytes;
        }
        // Ordered by bytes, largest first, with ties broken by topic name, and cut to the ten
        // largest.
        List<TopicSize> topTopics = byTopic.entrySet().stream()
                .map(e -> new TopicSize(e.getKey(), e.getValue()))
                .sorted(Comparator.comparingLong(TopicSize::bytes).reversed().thenComparing(TopicSize::topic))
                .limit(TOP_TOPICS)
                .toList();
        return new StorageSummary(total, byBroker, topTopics);
    }

    /** What one pass over the admin client gathers. */
    private record Metadata(String kafkaClusterId, Integer controllerId, List<BrokerInfo> brokers,
                            PartitionHealth partitions, StorageSummary storage) {
    }
}
