/*
 * Runs the health evaluator on three hand-built inputs, with no broker involved. It checks that
 * each rule adds its alert code, that alerts come out in a fixed order, and that the overall
 * status is the worst severity among them.
 */
package com.lorvera.platform.cluster.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.lorvera.platform.cluster.dto.ClusterDashboard.HealthAlert;
import com.lorvera.platform.cluster.dto.ClusterDashboard.HealthStatus;
import com.lorvera.platform.cluster.dto.ClusterDashboard.PartitionHealth;

import java.util.List;

import org.junit.jupiter.api.Test;

class HealthEvaluatorTest {

    private final HealthEvaluator evaluator = new HealthEvaluator();

    @Test
    void eachRuleRaisesItsAlertAndTheWorstSeverityWins() {
        var healthy = evaluator.evaluate(1, 1, partitions(0, 0, List.of()));
        // Two under-replicated partitions plus offline broker 3 raise two alerts but only WARNING,
        // so neither of these rules is critical on its own.
        var warning = evaluator.evaluate(1, 1, partitions(2, 0, List.of(3)));
        // Zero brokers, no controller id, one offline partition and one under-replicated partition
        // raise all four alerts, and the result is CRITICAL.
        var critical = evaluator.evaluate(0, null, partitions(1, 1, List.of()));

        assertThat(healthy.status()).isEqualTo(HealthStatus.HEALTHY);
        assertThat(healthy.alerts()).isEmpty();
        assertThat(warning.status()).isEqualTo(HealthStatus.WARNING);
        assertThat(warning.alerts()).extracting(HealthAlert::code).containsExactly("BROKER_OFFLINE", "UNDER_REPLICATED");
        assertThat(critical.status()).isEqualTo(HealthStatus.CRITICAL);
        assertThat(critical.alerts()).extracting(HealthAlert::code)
                .containsExactly("NO_BROKERS", "NO_CONTROLLER", "OFFLINE_PARTITIONS", "UNDER_REPLICATED");
    }

    /**
     * Fixes the total at 4 partitions and leaves the three middle lists empty, so only the counts
     * and the offline broker ids vary between cases.
     */
    private static PartitionHealth partitions(int underReplicated, int offline, List<Integer> offlineBrokers) {
        return new PartitionHealth(4, underReplicated, offline, List.of(), List.of(), List.of(), offlineBrokers);
    }
}
