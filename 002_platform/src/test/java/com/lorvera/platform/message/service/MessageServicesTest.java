/*
 * Exercises producing and browsing messages against the shared broker, each test on a fresh
 * one-partition topic. The first test writes five records and reads them back from each start
 * position, checking page limits, the truncated flag and an unknown partition. The second writes a
 * keyed record with a Base64 value and a header and checks that each field comes back with its
 * encoding. It then checks that an invalid Base64 value is refused as a bad request.
 */
package com.lorvera.platform.message.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.lorvera.platform.common.error.ApiException;
import com.lorvera.platform.common.error.ErrorCode;
import com.lorvera.platform.common.error.NotFoundException;
import com.lorvera.platform.message.dto.MessagePage;
import com.lorvera.platform.message.dto.MessageRecord;
import com.lorvera.platform.message.dto.ProduceHeader;
import com.lorvera.platform.message.dto.ProduceRequest;
import com.lorvera.platform.message.dto.ProduceResult;
import com.lorvera.platform.message.dto.StartPosition;
import com.lorvera.platform.testing.PlatformTestConfig;
import com.lorvera.platform.topic.dto.CreateTopicRequest;
import com.lorvera.platform.topic.service.TopicWriteService;

import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

@SpringJUnitConfig(PlatformTestConfig.class)
class MessageServicesTest {

    private static final UUID CLUSTER = UUID.randomUUID();

    @Autowired
    MessageWriteService writes;
    @Autowired
    MessageReadService reads;
    @Autowired
    TopicWriteService topics;

    @Test
    void browsesFromEachStartPositionAndRejectsAnUnknownPartition() {
        String topic = newTopic();
        // Keeps the produce results so a later step can use the broker timestamp of the last
        // record.
        List<ProduceResult> produced = IntStream.range(0, 5)
                .mapToObj(i -> writes.produce(CLUSTER, topic, new ProduceRequest(null, null, "m" + i, null, null, null)))
                .toList();

        // With a limit of 2 from the earliest offset, only m0 and m1 fit, and truncated is true
        // because three more remain.
        MessagePage earliest = reads.browse(CLUSTER, topic, null, StartPosition.EARLIEST, null, null, 2);
        assertThat(values(earliest)).containsExactly("m0", "m1");
        assertThat(earliest.truncated()).isTrue();
        // LATEST with a limit of 2 returns the last two records, m3 and m4, still in offset order.
        assertThat(values(reads.browse(CLUSTER, topic, null, StartPosition.LATEST, null, null, 2)))
                .containsExactly("m3", "m4");
        // Starting at offset 3 of partition 0 with a limit of 10 leaves just offsets 3 and 4, so
        // the page is not truncated.
        MessagePage fromOffset = reads.browse(CLUSTER, topic, 0, StartPosition.OFFSET, 3L, null, 10);
        assertThat(values(fromOffset)).containsExactly("m3", "m4");
        assertThat(fromOffset.truncated()).isFalse();
        // Timestamp 0 precedes every record, so all five come back.
        assertThat(values(reads.browse(CLUSTER, topic, null, StartPosition.TIMESTAMP, null, 0L, 10))).hasSize(5);
        // One millisecond after the last record's timestamp no record qualifies, so the page is
        // empty.
        assertThat(reads.browse(CLUSTER, topic, null, StartPosition.TIMESTAMP, null,
                produced.get(4).timestamp() + 1, 10).records()).isEmpty();

        // The topic has only partition 0, so partition 7 is reported as not found with its number
        // in the message.
        assertThatThrownBy(() -> reads.browse(CLUSTER, topic, 7, StartPosition.EARLIEST, null, null, 10))
                .isInstanceOf(NotFoundException.class)
                .hasMessageContaining("Partition 7");
    }

    @Test
    void payloadsKeepKeysHeadersAndBinaryValues() {
        String topic = newTopic();
        // The value is sent declared as BASE64 and is expected back unchanged with BASE64
        // encoding, so the read side must render those bytes as Base64 rather than as text. The
        // key and the header stay plain strings.
        writes.produce(CLUSTER, topic, new ProduceRequest("k", "STRING", "/wA=", "BASE64", 0,
                List.of(new ProduceHeader("h", "v", null))));

        MessageRecord record = reads.browse(CLUSTER, topic, null, StartPosition.EARLIEST, null, null, 10)
                .records().getFirst();
        assertThat(record.key()).isEqualTo("k");
        assertThat(record.keyEncoding()).isEqualTo("STRING");
        assertThat(record.value()).isEqualTo("/wA=");
        assertThat(record.valueEncoding()).isEqualTo("BASE64");
        // A header sent with no encoding comes back with a STRING-encoded value.
        assertThat(record.headers()).singleElement()
                .satisfies(h -> assertThat(List.of(h.key(), h.value(), h.valueEncoding()))
                        .containsExactly("h", "v", "STRING"));

        // A value declared BASE64 that is not valid Base64 fails with BAD_REQUEST instead of being
        // written.
        assertThatThrownBy(() -> writes.produce(CLUSTER, topic,
                new ProduceRequest(null, null, "not base64!", "BASE64", null, null)))
                .isInstanceOfSatisfying(ApiException.class,
                        e -> assertThat(e.errorCode()).isEqualTo(ErrorCode.BAD_REQUEST));
    }

    /**
     * A random suffix keeps topics apart, because the broker is shared by every test for the whole
     * run.
     */
    private String newTopic() {
        String topic = "messages-" + UUID.randomUUID();
        topics.create(CLUSTER, new CreateTopicRequest(topic, 1, 1, null));
        return topic;
    }

    private static List<String> values(MessagePage page) {
        return page.records().stream().map(MessageRecord::value).toList();
    }
}
