package com.lorvera.platform.kafka;

import com.lorvera.platform.common.error.ApiException;
import com.lorvera.platform.common.error.KafkaOperationException;
import com.lorvera.platform.common.error.NotFoundException;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.ListOffsetsResult;
import org.apache.kafka.clients.admin.OffsetSpec;
import org.apache.kafka.clients.admin.QuorumInfo;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.AuthenticationException;
import org.apache.kafka.common.errors.NetworkException;
import org.apache.kafka.common.errors.TimeoutException;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;
import org.apache.kafka.common.errors.UnsupportedVersionException;

/** Shared helpers for Admin calls: waiting on futures and turning Kafka errors into {@link ApiException}s. */
public final class KafkaSupport {

    private KafkaSupport() {}

    /** Waits for a Kafka future, translating its failure. */
    public static <T> T get(KafkaFuture<T> future) {
        try {
            return future.get();
        } catch (ExecutionException e) {
            throw translate(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that callers further up still see the interrupt.
            Thread.currentThread().interrupt();
            throw translate(e);
        }
    }

    /**
     * Lists the {@code spec} offset of each partition in one call; a partition of a topic that no longer
     * exists is left out.
     */
    public static Map<TopicPartition, ListOffsetsResult.ListOffsetsResultInfo> offsets(
            Admin admin, Collection<TopicPartition> partitions, OffsetSpec spec) {
        Map<TopicPartition, OffsetSpec> request = new HashMap<>();
        // Every partition asks for the same spec, and all of them go out in a single request.
        partitions.forEach(tp -> request.put(tp, spec));
        ListOffsetsResult result = admin.listOffsets(request);
        Map<TopicPartition, ListOffsetsResult.ListOffsetsResultInfo> offsets = new HashMap<>();
        for (TopicPartition tp : partitions) {
            try {
                // Each partition's future is read separately, so one deleted topic doesn't fail
                // the others. get wraps the Kafka error as the cause of a KafkaOperationException.
                offsets.put(tp, get(result.partitionResult(tp)));
            } catch (KafkaOperationException e) {
                if (!(e.getCause() instanceof UnknownTopicOrPartitionException)) {
                    throw e;
                }
            }
        }
        return offsets;
    }

    /** Describes one topic; an unknown topic is a {@link NotFoundException}. */
    public static TopicDescription describeTopic(Admin admin, String topic) {
        try {
            // An unknown topic fails the allTopicNames future with
            // UnknownTopicOrPartitionException.
            return get(admin.describeTopics(List.of(topic)).allTopicNames()).get(topic);
        } catch (KafkaOperationException e) {
            if (e.getCause() instanceof UnknownTopicOrPartitionException) {
                throw new NotFoundException("Topic not found: " + topic);
            }
            throw e;
        }
    }

    /** The KRaft quorum, or null where the cluster has none to describe. */
    public static QuorumInfo quorumInfo(Admin admin) {
        try {
            return get(admin.describeMetadataQuorum().quorumInfo());
        } catch (KafkaOperationException e) {
            // A cluster that can't answer the quorum request replies with
            // UnsupportedVersionException.
            if (e.getCause() instanceof UnsupportedVersionException) {
                return null;
            }
            throw e;
        }
    }

    /** The active controller: the quorum leader where there is one, else the controller the cluster reports. */
    public static Integer activeControllerId(Admin admin) {
        QuorumInfo quorum = quorumInfo(admin);
        // A negative leader id means the quorum has no known leader.
        if (quorum != null && quorum.leaderId() >= 0) {
            return quorum.leaderId();
        }
        Node controller = get(admin.describeCluster().controller());
        // No known controller comes back as null or an empty Node. Either way the result is null.
        return controller == null || controller.isEmpty() ? null : controller.id();
    }

    /** Turns a Kafka failure into an {@link ApiException}; an ApiException passes through unchanged. */
    public static ApiException translate(Throwable t) {
        Throwable cause = t;
        // Unwraps future wrappers, stopping at one without a cause, so cause is never null.
        while ((cause instanceof ExecutionException || cause instanceof CompletionException)
                && cause.getCause() != null) {
            cause = cause.getCause();
        }
        if (cause instanceof ApiException api) {
            return api;
        }
        // Both Kafka's TimeoutException and the JDK's TimeoutException count as timeouts.
        if (cause instanceof TimeoutException || cause instanceof java.util.concurrent.TimeoutException) {
            return KafkaOperationException.timeout(
                    "Kafka didn't answer in time: " + cause.getMessage(), cause);
        }
        // A rejected login is reported as a connection failure.
        if (cause instanceof NetworkException || cause instanceof AuthenticationException) {
            return KafkaOperationException.connection(
                    "Lorvera couldn't connect to the Kafka cluster: " + cause.getMessage(), cause);
        }
        if (cause instanceof InterruptedException) {
            return new KafkaOperationException("The Kafka operation was interrupted", cause);
        }
        return new KafkaOperationException("The Kafka operation failed: " + cause.getMessage(), cause);
    }
}
