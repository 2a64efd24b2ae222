/*
 * Turns broker count, controller id and partition replication state into a dashboard `Health`.
 * Five independent checks each add at most one alert, in a fixed order: no brokers, no controller,
 * offline partitions, offline brokers, under-replicated partitions. The status is then rolled up
 * to the worst severity present. `partitions` and its `offlineBrokerIds` list are read directly,
 * so both must be non-null.
 */
package com.lorvera.platform.cluster.service;

import com.lorvera.platform.cluster.dto.ClusterDashboard;
import com.lorvera.platform.cluster.dto.ClusterDashboard.Health;
import com.lorvera.platform.cluster.dto.ClusterDashboard.HealthAlert;
import com.lorvera.platform.cluster.dto.ClusterDashboard.HealthStatus;
import com.lorvera.platform.cluster.dto.ClusterDashboard.Severity;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Derives the dashboard's health status and human-readable alerts from cluster metadata and partition
 * replication state. Pure — no Kafka I/O.
 */
@Component
public class HealthEvaluator {

    public Health evaluate(
            int brokerCount,
            Integer controllerId,
            ClusterDashboard.PartitionHealth partitions
    ) {
        List<HealthAlert> alerts = new ArrayList<>();

        // A zero or negative count both count as no brokers.
        if (brokerCount <= 0) {
            alerts.add(new HealthAlert(Severity.CRITICAL, "NO_BROKERS", "No brokers are reachable."));
        }
        if (controllerId == null) {
            alerts.add(new HealthAlert(Severity.CRITICAL, "NO_CONTROLLER", "No active controller."));
        }
        if (partitions.offline() > 0) {
            alerts.add(new HealthAlert(Severity.CRITICAL, "OFFLINE_PARTITIONS",
                    partitions.offline() + " offline partition(s) — no leader available."));
        }
        // Ids are listed in the order given, for example [1, 3] gives "Broker(s) 1, 3 appear
        // offline."
        if (!partitions.offlineBrokerIds().isEmpty()) {
            String ids = partitions.offlineBrokerIds().stream()
                    .map(String::valueOf)
                    .collect(Collectors.joining(", "));
            alerts.add(new HealthAlert(Severity.WARNING, "BROKER_OFFLINE",
                    "Broker(s) " + ids + " appear offline."));
        }
        if (partitions.underReplicated() > 0) {
            alerts.add(new HealthAlert(Severity.WARNING, "UNDER_REPLICATED",
                    partitions.underReplicated() + " under-replicated partition(s)."));
        }

        HealthStatus status = rollUp(alerts);
        // The alerts are copied into an unmodifiable list, so callers cannot change the returned
        // health.
        return new Health(status, List.copyOf(alerts));
    }

    private static HealthStatus rollUp(List<HealthAlert> alerts) {
        // Any CRITICAL alert wins over WARNING; with no alerts the status is HEALTHY.
        boolean critical = alerts.stream().anyMatch(a -> a.severity() == Severity.CRITICAL);
        if (critical) {
            return HealthStatus.CRITICAL;
        }
        boolean warning = alerts.stream().anyMatch(a -> a.severity() == Severity.WARNING);
        return warning ? HealthStatus.WARNING : HealthStatus.HEALTHY;
    }
}
