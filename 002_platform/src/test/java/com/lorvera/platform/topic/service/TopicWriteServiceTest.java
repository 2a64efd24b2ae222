/*
 * Checks that topic writes which cannot take effect are refused with the expected error type. The
 * cases are creating a topic that already exists, asking for 2 partitions on a topic created with
 * 2, and a config update that carries nothing. It also checks that reading or deleting a topic
 * that does not exist reports not found. Topic names get a random suffix because the broker is
 * shared across the run.
 */
package com.lorvera.platform.topic.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.lorvera.platform.common.error.ApiException;
import com.lorvera.platform.common.error.ConflictException;
import com.lorvera.platform.common.error.ErrorCode;
import com.lorvera.platform.common.error.NotFoundException;
import com.lorvera.platform.testing.PlatformTestConfig;
import com.lorvera.platform.topic.dto.CreateTopicRequest;
import com.lorvera.platform.topic.dto.TopicConfigUpdateRequest;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

@SpringJUnitConfig(PlatformTestConfig.class)
class TopicWriteServiceTest {

    private static final UUID CLUSTER = UUID.randomUUID();

    @Autowired
    TopicWriteService writes;
    @Autowired
    TopicService topics;

    @Test
    void rejectsWritesThatCannotApply() {
        String topic = "writes-" + UUID.randomUUID();
        writes.create(CLUSTER, new CreateTopicRequest(topic, 2, 1, null));

        assertThatThrownBy(() -> writes.create(CLUSTER, new CreateTopicRequest(topic, 1, 1, null)))
                .isInstanceOf(ConflictException.class);
        // The topic was created with 2 partitions, so a request for 2 is expected to fail as a bad
        // request, not as a conflict.
        assertThatThrownBy(() -> writes.addPartitions(CLUSTER, topic, 2))
                .isInstanceOfSatisfying(ApiException.class,
                        e -> assertThat(e.errorCode()).isEqualTo(ErrorCode.BAD_REQUEST));
        // An update request with both fields null is rejected as a bad request.
        assertThatThrownBy(() -> writes.updateConfig(CLUSTER, topic, new TopicConfigUpdateRequest(null, null)))
                .isInstanceOfSatisfying(ApiException.class,
                        e -> assertThat(e.errorCode()).isEqualTo(ErrorCode.BAD_REQUEST));
    }

    @Test
    void anUnknownTopicIsNotFound() {
        // The fixed name is never created by any test here, so both the read and the delete must
        // report not found.
        assertThatThrownBy(() -> topics.get(CLUSTER, "no-such-topic")).isInstanceOf(NotFoundException.class);
        assertThatThrownBy(() -> writes.delete(CLUSTER, "no-such-topic")).isInstanceOf(NotFoundException.class);
    }
}
