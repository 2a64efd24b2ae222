/*
 * Runs topic copies on the shared broker. A copy starts asynchronously and returns a status, which
 * the tests poll by id until it leaves RUNNING. The first test copies three keyed records with
 * headers from a two-partition source into a one-partition target, then checks counts, contents,
 * headers and the target's list of copies. The second checks four things: copying a topic onto
 * itself is a bad request, a second copy of the same pair while one runs is a conflict, cancelling
 * ends the copy, and an unknown copy id is not found.
 */
package com.lorvera.platform.topic.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import com.lorvera.platform.common.error.ApiException;
import com.lorvera.platform.common.error.ConflictException;
import com.lorvera.platform.common.error.ErrorCode;
import com.lorvera.platform.common.error.NotFoundException;
import com.lorvera.platform.message.dto.MessageRecord;
import com.lorvera.platform.message.dto.ProduceHeader;
import com.lorvera.platform.message.dto.ProduceRequest;
import com.lorvera.platform.message.dto.StartPosition;
import com.lorvera.platform.message.service.MessageReadService;
import com.lorvera.platform.message.service.MessageWriteService;
import com.lorvera.platform.testing.PlatformTestConfig;
import com.lorvera.platform.topic.dto.CreateTopicRequest;
import com.lorvera.platform.topic.dto.TopicCopyStatus;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

@SpringJUnitConfig(PlatformTestConfig.class)
class TopicCopyServiceTest {

    private static final UUID CLUSTER = UUID.randomUUID();

    @Autowired
    TopicCopyService copies;
    @Autowired
    TopicWriteService topics;
    @Autowired
    MessageWriteService writes;
    @Autowired
    MessageReadService reads;

    @Test
    void copiesEveryRecordOfTheSnapshotIntoTheTarget() throws Exception {
        String source = topic(2);
        String target = topic(1);
        for (int i = 0; i < 3; i++) {
            // i % 2 puts k0 and k2 in partition 0 and k1 in partition 1. Each header value is x
            // followed by the record's index.
            writes.produce(CLUSTER, source, new ProduceRequest("k" + i, null, "v" + i, null, i % 2,
                    List.of(new ProduceHeader("h", "x" + i, null))));
        }

        // start returns while the copy may still be running; awaitEnd polls until it ends.
        TopicCopyStatus status = awaitEnd(copies.start(CLUSTER, source, target));

        assertThat(status.state()).isEqualTo("COMPLETED");
        assertThat(status.total()).isEqualTo(3);
        assertThat(status.copied()).isEqualTo(3);
        List<MessageRecord> copied = reads.browse(CLUSTER, target, null, StartPosition.EARLIEST, null, null, 10)
                .records();
        // Records from two source partitions may land in any order in the single target partition,
        // so contents are compared in any order.
        assertThat(copied).extracting(MessageRecord::key, MessageRecord::value)
                .containsExactlyInAnyOrder(tuple("k0", "v0"),
                        tuple("k1", "v1"),
                        tuple("k2", "v2"));
        // Takes the index from the key, for example k2 gives 2, and expects header x2, so each
        // header must arrive with its own record.
        assertThat(copied).allSatisfy(r -> assertThat(r.headers()).singleElement()
                .satisfies(h -> assertThat(h.value()).isEqualTo("x" + r.key().substring(1))));
        // The target's copy list holds exactly this one copy.
        assertThat(copies.forTarget(CLUSTER, target)).extracting(TopicCopyStatus::id).containsExactly(status.id());
    }

    @Test
    void rejectsCopiesThatCannotRun() throws Exception {
        String source = topic(1);
        String target = topic(1);
        writes.produce(CLUSTER, source, new ProduceRequest(null, null, "v", null, null, null));

        assertThatThrownBy(() -> copies.start(CLUSTER, source, source))
                .isInstanceOfSatisfying(ApiException.class,
                        e -> assertThat(e.errorCode()).isEqualTo(ErrorCode.BAD_REQUEST));
        // This copy is left running so that the next start on the same source and target hits the
        // conflict.
        TopicCopyStatus running = copies.start(CLUSTER, source, target);
        assertThatThrownBy(() -> copies.start(CLUSTER, source, target)).isInstanceOf(ConflictException.class);
        copies.cancel(CLUSTER, running.id());
        // The cancel can land after the single record is already copied, so both end states are
        // accepted.
        assertThat(awaitEnd(running).state()).isIn("CANCELLED", "COMPLETED");
        assertThatThrownBy(() -> copies.get(CLUSTER, UUID.randomUUID())).isInstanceOf(NotFoundException.class);
    }

    private String topic(int partitions) {
        String name = "copy-" + UUID.randomUUID();
        topics.create(CLUSTER, new CreateTopicRequest(name, partitions, 1, null));
        return name;
    }

    /**
     * Polls every 100 ms for at most 300 tries, about 30 seconds. It returns the last status seen,
     * which may still be RUNNING if the limit runs out.
     */
    private TopicCopyStatus awaitEnd(TopicCopyStatus status) throws InterruptedException {
        for (int i = 0; i < 300 && "RUNNING".equals(status.state()); i++) {
            Thread.sleep(100);
            status = copies.get(CLUSTER, status.id());
        }
        return status;
    }
}
