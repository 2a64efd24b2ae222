/*
 * Builds a dashboard for a cluster id that the test configuration resolves to the shared
 * single-broker cluster. Before that, the test creates a one-partition topic, produces three
 * records and commits an offset for a group that has no members. The assertions then check health
 * status, broker and controller data, partition and storage totals, the group's lag, and that
 * throughput is absent.
 */
package com.lorvera.platform.cluster.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.lorvera.platform.cluster.dto.ClusterDashboard;
import com.lorvera.platform.cluster.dto.ClusterDashboard.HealthStatus;
import com.lorvera.platform.message.dto.ProduceRequest;
import com.lorvera.platform.message.service.MessageWriteService;
import com.lorvera.platform.testing.PlatformTestConfig;
import com.lorvera.platform.testing.SharedKafka;
import com.lorvera.platform.topic.dto.CreateTopicRequest;
import com.lorvera.platform.topic.service.TopicWriteService;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

@SpringJUnitConfig(PlatformTestConfig.class)
class ClusterDashboardServiceTest {

    /**
     * Any random id works here, because the test configuration turns every cluster id into a
     * connection to the shared broker.
     */
    private static final UUID CLUSTER = UUID.randomUUID();

    @Autowired
    ClusterDashboardService dashboards;
    @Autowired
    TopicWriteService topics;
    @Autowired
    MessageWriteService messages;

    @Test
    void assemblesTheDashboardOfALiveCluster() throws Exception {
        String topic = "dashboard-" + UUID.randomUUID();
        String group = "a-lagging-group-" + UUID.randomUUID();
        topics.create(CLUSTER, new CreateTopicRequest(topic, 1, 1, null));
        for (int i = 0; i < 3; i++) {
            messages.produce(CLUSTER, topic, new ProduceRequest(null, null, "v" + i, null, null, null));
        }
        // Committing offset 1 against a log end of 3 gives the group a lag of 3 - 1 = 2, which the
        // GroupLag assertion expects. The group never had a member, so its state is "Empty".
        SharedKafka.commitOffset(group, topic, 1);

        ClusterDashboard dashboard = dashboards.dashboard(CLUSTER);

        assertThat(dashboard.status()).isEqualTo(HealthStatus.HEALTHY);
        assertThat(dashboard.brokerCount()).isEqualTo(1);
        assertThat(dashboard.controllerId()).isNotNull();
        assertThat(dashboard.partitions().totalPartitions()).isPositive();
        assertThat(dashboard.partitions().offlineBrokerIds()).isEmpty();
        assertThat(dashboard.storage().totalBytes()).isPositive();
        // The new topic only has to appear among the largest topics; other tests share the broker
        // and add their own topics.
        assertThat(dashboard.storage().topTopics()).extracting(ClusterDashboard.TopicSize::topic).contains(topic);
        assertThat(dashboard.lag().topGroups()).contains(new ClusterDashboard.GroupLag(group, 2, "Empty"));
        // No throughput section is expected for the shared broker's connection.
        assertThat(dashboard.throughput()).isNull();
    }
}
