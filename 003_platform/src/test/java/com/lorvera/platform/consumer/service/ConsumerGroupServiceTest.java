/*
 * Sets up a two-partition topic with two records per partition, and two memberless groups with
 * offset 0 on it. It also starts one live consumer that joins a group and commits offset 1 on
 * partition 0 only. While the member is still connected, the test checks the paged listing, the
 * group detail with per-partition offsets and lag, and the lookup of groups by topic. It then
 * checks that an unknown group is not found.
 */
package com.lorvera.platform.consumer.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import com.lorvera.platform.common.error.NotFoundException;
import com.lorvera.platform.consumer.dto.ConsumerGroupDetail;
import com.lorvera.platform.consumer.dto.GroupPartitionOffset;
import com.lorvera.platform.consumer.dto.TopicConsumerGroup;
import com.lorvera.platform.consumer.dto.TopicConsumers;
import com.lorvera.platform.message.dto.ProduceRequest;
import com.lorvera.platform.message.service.MessageWriteService;
import com.lorvera.platform.testing.PlatformTestConfig;
import com.lorvera.platform.testing.SharedKafka;
import com.lorvera.platform.topic.dto.CreateTopicRequest;
import com.lorvera.platform.topic.service.TopicWriteService;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

@SpringJUnitConfig(PlatformTestConfig.class)
class ConsumerGroupServiceTest {

    private static final UUID CLUSTER = UUID.randomUUID();

    @Autowired
    ConsumerGroupService groups;
    @Autowired
    TopicWriteService topics;
    @Autowired
    MessageWriteService messages;

    @Test
    void listsDescribesAndFindsTheGroupsOfATopic() throws Exception {
        String topic = "groups-" + UUID.randomUUID();
        String group = "a-group-" + UUID.randomUUID();
        topics.create(CLUSTER, new CreateTopicRequest(topic, 2, 1, null));
        for (int i = 0; i < 4; i++) {
            // i % 2 sends v0 and v2 to partition 0 and v1 and v3 to partition 1, so each
            // partition's log end offset is 2.
            messages.produce(CLUSTER, topic, new ProduceRequest(null, null, "v" + i, null, i % 2, null));
        }
        // These two groups put more consumer groups on the topic than the tested one, and the
        // truncation check below relies on that.
        SharedKafka.commitOffset("z-other-1-" + UUID.randomUUID(), topic, 0);
        SharedKafka.commitOffset("z-other-2-" + UUID.randomUUID(), topic, 0);

        // Auto commit is off, so the only committed offset is the one set explicitly below.
        try (KafkaConsumer<byte[], byte[]> member = new KafkaConsumer<>(Map.of(
                "bootstrap.servers", SharedKafka.broker().getBrokersAsString(), "group.id", group,
                "enable.auto.commit", false), new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
            member.subscribe(List.of(topic));
            // Polls for up to 100 rounds of 100 ms until the rebalance assigns partitions, so the
            // group has an active member when the service inspects it.
            for (int i = 0; i < 100 && member.assignment().isEmpty(); i++) {
                member.poll(Duration.ofMillis(100));
            }
            // Offset 1 on partition 0 against its end of 2 gives lag 2 - 1 = 1. Partition 1 gets
            // no commit.
            member.commitSync(Map.of(new TopicPartition(topic, 0), new OffsetAndMetadata(1)));

            // Filtering on the full random group id, with page 0 of size 10, matches exactly this
            // group.
            var listed = groups.list(CLUSTER, group, 0, 10);
            assertThat(listed.totalElements()).isEqualTo(1);
            assertThat(listed.content().getFirst().lag()).isEqualTo(1);
            assertThat(listed.content().getFirst().members()).isEqualTo(1);

            ConsumerGroupDetail detail = groups.get(CLUSTER, group);
            assertThat(detail.totalLag()).isEqualTo(1);
            // The single member holds both partitions of the topic.
            assertThat(detail.members()).singleElement()
                    .satisfies(m -> assertThat(m.assignment()).hasSize(2));
            // Partition 1 has no committed offset, so its committed offset and lag are null rather
            // than zero. Total lag therefore counts only partition 0's 1.
            assertThat(detail.partitions())
                    .extracting(GroupPartitionOffset::partition, GroupPartitionOffset::committedOffset,
                            GroupPartitionOffset::logEndOffset, GroupPartitionOffset::lag)
                    .containsExactly(tuple(0, 1L, 2L, 1L),
                            tuple(1, null, 2L, null));

            TopicConsumers consumers = groups.forTopic(CLUSTER, topic);
            // The topic's group list is marked truncated, so the tested group is only required to
            // be among those returned.
            assertThat(consumers.truncated()).isTrue();
            assertThat(consumers.groups()).extracting(TopicConsumerGroup::groupId, TopicConsumerGroup::lag)
                    .contains(tuple(group, 1L));
        }

        // An id that no test ever uses must be not found.
        assertThatThrownBy(() -> groups.get(CLUSTER, "no-such-group")).isInstanceOf(NotFoundException.class);
    }
}
