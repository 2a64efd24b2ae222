/*
 * Sends one record built from a ProduceRequest and returns the partition, offset and timestamp the
 * broker assigned. It first validates the topic and optional partition through the read service's
 * resolvePartitions, then encodes key, value and each header value with PayloadEncoder using their
 * stated encodings. A new producer is opened for each call, the send is awaited, and the producer
 * is closed before returning. Failures are passed to KafkaSupport.translate.
 */
package com.lorvera.platform.message.service;

import com.lorvera.platform.kafka.ClusterConnection;
import com.lorvera.platform.kafka.ClusterConnectionProvider;
import com.lorvera.platform.kafka.KafkaClientFactory;
import com.lorvera.platform.kafka.KafkaSupport;
import com.lorvera.platform.message.dto.ProduceHeader;
import com.lorvera.platform.message.dto.ProduceRequest;
import com.lorvera.platform.message.dto.ProduceResult;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.springframework.stereotype.Service;

/**
 * Produces a single message to a topic. Keys and values may be STRING (UTF-8), BASE64, or NULL.
 */
@Service
public class MessageWriteService {

    private final ClusterConnectionProvider connectionProvider;
    private final KafkaClientFactory clientFactory;
    private final MessageReadService readService;

    public MessageWriteService(
            ClusterConnectionProvider connectionProvider,
            KafkaClientFactory clientFactory,
            MessageReadService readService) {
        this.connectionProvider = connectionProvider;
        this.clientFactory = clientFactory;
        this.readService = readService;
    }

    public ProduceResult produce(UUID clusterId, String topic, ProduceRequest request) {
        // Validates that the topic exists and, when given, that the partition exists on it.
        readService.resolvePartitions(clusterId, topic, request.partition());

        byte[] key = PayloadEncoder.encode(request.key(), request.keyEncoding());
        byte[] value = PayloadEncoder.encode(request.value(), request.valueEncoding());
        List<Header> headers = new ArrayList<>();
        // A null header list sends the record with no headers; given headers keep their order.
        if (request.headers() != null) {
            for (ProduceHeader h : request.headers()) {
                headers.add(new RecordHeader(h.key(), PayloadEncoder.encode(h.value(), h.encoding())));
            }
        }

        ProducerRecord<byte[], byte[]> record =
                new ProducerRecord<>(topic, request.partition(), key, value, headers);
        ClusterConnection connection = connectionProvider.getConnection(clusterId);
        try (KafkaProducer<byte[], byte[]> producer = clientFactory.createProducer(connection)) {
            // get() blocks until the broker acknowledges the write or the send fails.
            RecordMetadata metadata = producer.send(record).get();
            return new ProduceResult(metadata.partition(), metadata.offset(), metadata.timestamp());
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers up the stack can still see the interruption.
            Thread.currentThread().interrupt();
            throw KafkaSupport.translate(e);
        } catch (ExecutionException e) {
            // Unwraps the cause so translation sees the underlying Kafka exception instead of the
            // future's wrapper.
            throw KafkaSupport.translate(e.getCause() != null ? e.getCause() : e);
        }
    }
}
