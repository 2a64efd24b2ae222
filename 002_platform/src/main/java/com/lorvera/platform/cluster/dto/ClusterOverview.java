package com.lorvera.platform.cluster.dto;

import java.util.List;

/**
 * Aggregated cluster overview — broker/controller metadata plus the static configuration of one broker.
 */
public record ClusterOverview(
        String kafkaClusterId,
        Integer controllerId,
        int brokerCount,
        List<BrokerInfo> brokers,
        List<ControllerInfo> controllers,
        List<ClusterConfigEntry> configs
) {
}
