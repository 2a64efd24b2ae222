/*
 * Builds the cluster overview inside `adminClientManager.execute` for one cluster id. It describes
 * the cluster, reads the KRaft quorum, lists brokers by id with the active controller flagged, and
 * loads the static config of the lowest-id broker. From that config, the
 * `controller.quorum.voters` value is parsed into id → endpoint pairs. These endpoints give each
 * quorum voter a host and port, and each voter is flagged when it is the quorum leader.
 */
package com.lorvera.platform.cluster.service;

import com.lorvera.platform.cluster.dto.BrokerInfo;
import com.lorvera.platform.cluster.dto.ClusterConfigEntry;
import com.lorvera.platform.cluster.dto.ClusterOverview;
import com.lorvera.platform.cluster.dto.ControllerInfo;
import com.lorvera.platform.kafka.AdminClientManager;
import com.lorvera.platform.kafka.KafkaSupport;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.clients.admin.DescribeClusterResult;
import org.apache.kafka.clients.admin.QuorumInfo;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.config.ConfigResource;
import org.springframework.stereotype.Service;

/**
 * Provides the static (rarely-changing) cluster overview: metadata and broker/KRaft-controller config.
 */
@Service
public class ClusterOverviewService {

    /** Static broker config key that lists the KRaft quorum voters as {@code id@host:port}. */
    private static final String QUORUM_VOTERS = "controller.quorum.voters";

    private final AdminClientManager adminClientManager;

    public ClusterOverviewService(AdminClientManager adminClientManager) {
        this.adminClientManager = adminClientManager;
    }

    /** Aggregates metadata + controller role + the static config of the lowest-id broker. */
    public ClusterOverview overview(UUID clusterId) {
        return adminClientManager.execute(clusterId, admin -> {
            DescribeClusterResult describe = admin.describeCluster();

            String kafkaClusterId = KafkaSupport.get(describe.clusterId());
            Collection<Node> nodes = KafkaSupport.get(describe.nodes());
            QuorumInfo quorum = KafkaSupport.quorumInfo(admin);
            // A negative leader id, for example -1, means the quorum reports no leader, so the
            // controller id becomes null and no broker is flagged.
            Integer controllerId = (quorum != null && quorum.leaderId() >= 0) ? quorum.leaderId() : null;

            List<BrokerInfo> brokers = nodes.stream()
                    .sorted(Comparator.comparingInt(Node::id))
                    .map(n -> new BrokerInfo(n.id(), n.host(), n.port(), n.rack(),
                            controllerId != null && n.id() == controllerId))
                    .toList();

            List<ClusterConfigEntry> configs = List.of();
            String quorumVoters = null;
            // The lowest broker id is used as the config source; with no nodes it is -1 and the
            // config lookup is skipped, leaving empty configs and no voters string.
            int configBroker = nodes.stream().mapToInt(Node::id).min().orElse(-1);
            if (configBroker >= 0) {
                ConfigResource resource = new ConfigResource(ConfigResource.Type.BROKER, String.valueOf(configBroker));
                // `describeConfigs` returns a map keyed by resource, so the same resource object
                // is used to pick out this broker's config.
                Config config = KafkaSupport.get(admin.describeConfigs(List.of(resource)).all()).get(resource);
                if (config != null) {
                    configs = config.entries().stream()
                            .map(this::toEntry)
                            .sorted(Comparator.comparing(ClusterConfigEntry::name))
                            .toList();
                    ConfigEntry voters = config.get(QUORUM_VOTERS);
                    // A missing voters entry leaves `quorumVoters` null, and the controllers then
                    // get null host and port.
                    quorumVoters = voters == null ? null : voters.value();
                }
            }

            return new ClusterOverview(kafkaClusterId, controllerId, brokers.size(),
                    brokers, controllers(quorum, quorumVoters), configs);
        });
    }

    /**
     * Enumerates the KRaft quorum voters, enriched with the static {@code controller.quorum.voters}
     * endpoints (id → host:port) when the broker config is visible.
     */
    private List<ControllerInfo> controllers(QuorumInfo quorum, String quorumVoters) {
        // Without quorum info there are no voters to list, even if a voters string was found.
        if (quorum == null) {
            return List.of();
        }
        Map<Integer, String> endpoints = parseVoters(quorumVoters);
        // Voter ids come from the live quorum, and the parsed endpoints only enrich them; an id
        // missing from the config gets null host and port.
        return quorum.voters().stream()
                .map(QuorumInfo.ReplicaState::replicaId)
                .sorted()
                .map(id -> {
                    String endpoint = endpoints.get(id);
                    return new ControllerInfo(id, host(endpoint), port(endpoint), id == quorum.leaderId());
                })
                .toList();
    }

    /** Parses a {@code controller.quorum.voters} value of {@code id@host:port,...} into an id → endpoint map. */
    private static Map<Integer, String> parseVoters(String value) {
        Map<Integer, String> endpoints = new LinkedHashMap<>();
        if (value == null || value.isBlank()) {
            return endpoints;
        }
        // For example "1@ctrl-1:9093, 2@[::1]:9093" yields {1 → "ctrl-1:9093", 2 → "[::1]:9093"}.
        for (String entry : value.split(",")) {
            String trimmed = entry.trim();
            int at = trimmed.indexOf('@');
            // Skips entries with no '@', an empty id such as "@h:1", or an empty endpoint such as
            // "3@".
            if (at <= 0 || at == trimmed.length() - 1) {
                continue;
            }
            try {
                // A non-numeric id such as "x@h:1" throws here and the entry is skipped.
                int id = Integer.parseInt(trimmed.substring(0, at).trim());
                // If an id repeats, the later entry replaces the earlier one.
                endpoints.put(id, trimmed.substring(at + 1).trim());
            } catch (NumberFormatException ignored) {
                // skip malformed entries
            }
        }
        return endpoints;
    }

    /** Extracts the host from a {@code host:port} endpoint, preserving IPv6 brackets. */
    private static String host(String endpoint) {
        if (endpoint == null) {
            return null;
        }
        // "[::1]:9093" yields "[::1]", "ctrl-1:9093" yields "ctrl-1", and a string with no colon
        // is returned whole.
        int close = endpoint.lastIndexOf(']');
        int colon = endpoint.lastIndexOf(':');
        if (close >= 0) {
            return endpoint.substring(0, close + 1);
        }
        return colon > 0 ? endpoint.substring(0, colon) : endpoint;
    }

    /** Extracts the port from a {@code host:port} endpoint. */
    private static Integer port(String endpoint) {
        if (endpoint == null) {
            return null;
        }
        int colon = endpoint.lastIndexOf(':');
        // Returns null for "host:", for no colon at all, and for "[::1]", whose last colon sits
        // inside the brackets.
        if (colon < 0 || colon == endpoint.length() - 1 || colon < endpoint.lastIndexOf(']')) {
            return null;
        }
        try {
            // A non-numeric port such as "host:abc" yields null instead of an exception.
            return Integer.parseInt(endpoint.substring(colon + 1).trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private ClusterConfigEntry toEntry(ConfigEntry e) {
        // The config source is stored by its enum constant name.
        return new ClusterConfigEntry(e.name(), e.value(), e.source().name(),
                e.isDefault(), e.isSensitive(), e.isReadOnly());
    }

}
