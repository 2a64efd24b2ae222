/*
 * Receives Execute commands from the server link, decodes their string parameters and cluster
 * description, and dispatches each to a platform service. execute hands the command to a
 * virtual-thread executor. On that thread, run reports STARTED, calls perform, emits the returned
 * data or the error message as an AgentResult, and then reports COMPLETED or FAILED. Before any
 * cluster operation, remember writes the command's connection into the LocalClusterStore with its
 * secrets sealed, so platform services that resolve the id see the same settings. Message streams
 * share the streams map, keyed by the start command's request id, which STREAM_MESSAGES_STOP and
 * shutdown use to end a tail.
 */
package com.lorvera.agent.link;

import com.lorvera.agent.result.AgentResult;
import com.lorvera.agent.result.ResultChannel;
import com.lorvera.agent.store.LocalClusterStore;
import com.lorvera.agent.store.StoredCluster;
import com.lorvera.platform.cluster.domain.SaslMechanism;
import com.lorvera.platform.cluster.domain.SecurityProtocol;
import com.lorvera.platform.cluster.service.ClusterConnectionTester;
import com.lorvera.platform.cluster.service.ClusterDashboardService;
import com.lorvera.platform.cluster.service.ClusterOverviewService;
import com.lorvera.platform.common.error.ApiException;
import com.lorvera.platform.common.error.NotFoundException;
import com.lorvera.platform.grpc.CommandStatus;
import com.lorvera.platform.grpc.Execute;
import com.lorvera.platform.kafka.AdminClientManager;
import com.lorvera.platform.kafka.ClusterConnection;
import com.lorvera.platform.message.dto.ProduceRequest;
import com.lorvera.platform.message.dto.StartPosition;
import com.lorvera.platform.message.service.MessageReadService;
import com.lorvera.platform.message.service.MessageWriteService;
import com.lorvera.platform.topic.dto.AddPartitionsRequest;
import com.lorvera.platform.topic.dto.CreateTopicRequest;
import com.lorvera.platform.topic.dto.TopicConfigUpdateRequest;
import com.lorvera.platform.topic.service.TopicService;
import com.lorvera.platform.topic.service.TopicWriteService;

import jakarta.annotation.PreDestroy;
import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validator;

import java.time.Instant;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

/**
 * Runs the server's commands against the platform, each on its own virtual thread: reports STARTED,
 * runs the op on the cluster the command describes (kept in the local registry), publishes the outcome
 * on the {@link ResultChannel}, then reports COMPLETED or FAILED.
 */
@Component
public class CommandExecutor {

    private static final Logger log = LoggerFactory.getLogger(CommandExecutor.class);
    /**
     * Page size for LIST_TOPICS when the command sends no size.
     */
    private static final int DEFAULT_PAGE_SIZE = 50;
    /**
     * Record limit for BROWSE_MESSAGES when the command sends no limit.
     */
    private static final int DEFAULT_BROWSE_LIMIT = 50;

    private final LocalClusterStore store;
    private final AdminClientManager adminClientManager;
    private final ResultChannel results;
    private final Validator validator;
    private final ObjectMapper mapper;
    private final ClusterConnectionTester tester;
    private final TopicService topics;
    private final TopicWriteService topicWrites;
    private final MessageReadService messageReads;
    private final MessageWriteService messageWrites;
    private final ClusterOverviewService overview;
    private final ClusterDashboardService dashboard;
    /**
     * Each command gets its own virtual thread, so a stream that runs for hours ties up only its
     * own thread.
     */
    private final ExecutorService workers = Executors.newVirtualThreadPerTaskExecutor();
    /**
     * Maps a stream's start request id to the flag that keeps it running; stream adds the entry
     * and removes it in its finally block.
     */
    private final Map<String, AtomicBoolean> streams = new ConcurrentHashMap<>();

    public CommandExecutor(LocalClusterStore store, AdminClientManager adminClientManager, ResultChannel results,
                           Validator validator, ObjectMapper mapper, ClusterConnectionTester tester,
                           TopicService topics, TopicWriteService topicWrites, MessageReadService messageReads,
                           MessageWriteService messageWrites, ClusterOverviewService overview,
                           ClusterDashboardService dashboard) {
        this.store = store;
        this.adminClientManager = adminClientManager;
        this.results = results;
        this.validator = validator;
        this.mapper = mapper;
        this.tester = tester;
        this.topics = topics;
        this.topicWrites = topicWrites;
        this.messageReads = messageReads;
        this.messageWrites = messageWrites;
        this.overview = overview;
        this.dashboard = dashboard;
    }

    /** Runs {@code command} off the caller's thread, reporting its progress to {@code status}. */
    public void execute(Execute command, Consumer<CommandStatus> status) {
        // Returns at once; every status callback for this command is invoked from the worker
        // thread, not the caller's.
        workers.execute(() -> run(command, status));
    }

    /** Forgets a cluster the server no longer grants. */
    public void revoke(String grantId) {
        // A malformed id throws IllegalArgumentException from fromString, and an unknown one
        // NotFoundException; both end in the same log line. invalidate runs only after delete
        // succeeded, dropping any cached admin client for the revoked cluster.
        try {
            UUID id = UUID.fromString(grantId);
            store.delete(id);
            adminClientManager.invalidate(id);
            log.info("Cluster {} was revoked and removed", id);
        } catch (NotFoundException | IllegalArgumentException e) {
            log.info("Ignoring a revoke for unknown cluster '{}'", grantId);
        }
    }

    @PreDestroy
    void shutdown() {
        // Clearing every stream flag first lets tail loops end on their own; shutdownNow then
        // interrupts the worker threads.
        streams.values().forEach(running -> running.set(false));
        workers.shutdownNow();
    }

    private void run(Execute command, Consumer<CommandStatus> status) {
        String requestId = command.getRequestId();
        String op = command.getOp().name();
        // STARTED goes out before any parsing, so even a malformed command is reported as STARTED
        // and then FAILED.
        status.accept(status(requestId, CommandStatus.State.STARTED, ""));
        try {
            // The result is emitted on the channel before the final status is sent.
            Object data = perform(command);
            results.emit(AgentResult.success(requestId, op, data));
            status.accept(status(requestId, CommandStatus.State.COMPLETED, ""));
        } catch (Exception e) {
            // A throwable with no message is reported by its class name; for example, a bare
            // NullPointerException becomes "NullPointerException".
            String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            log.info("Command {} ({}) failed: {}", requestId, op, message);
            results.emit(AgentResult.failure(requestId, op, message));
            status.accept(status(requestId, CommandStatus.State.FAILED, message));
        }
    }

    private static CommandStatus status(String requestId, CommandStatus.State state, String error) {
        return CommandStatus.newBuilder().setRequestId(requestId).setState(state).setError(error).build();
    }

    private Object perform(Execute command) {
        Map<String, String> p = command.getParamsMap();
        // The first switch handles the operations that need no cluster. STOP names only a stream
        // id, so it must not reach remember; every other operation falls through.
        switch (command.getOp()) {
            case OP_UNSPECIFIED, UNRECOGNIZED -> throw ApiException.badRequest("The command names no operation.");
            case STREAM_MESSAGES_STOP -> {
                return stopStream(required(p, "streamId"));
            }
            default -> { }
        }
        // Runs for every cluster operation, TEST_CONNECTION included, so a tested connection is
        // saved to the registry too.
        ClusterConnection connection = remember(command.getConnection());
        UUID id = connection.id();
        return switch (command.getOp()) {
            case TEST_CONNECTION -> tester.test(connection);
            // includeInternal is true only for the text "true" in any case; page defaults to 0.
            case LIST_TOPICS -> topics.list(id, p.get("search"), Boolean.parseBoolean(p.get("includeInternal")),
                    number(p, "page", 0), number(p, "size", DEFAULT_PAGE_SIZE));
            case DESCRIBE_TOPIC -> topics.get(id, required(p, "topic"));
            case CREATE_TOPIC -> topicWrites.create(id, body(p, CreateTopicRequest.class));
            case DELETE_TOPIC -> {
                topicWrites.delete(id, required(p, "topic"));
                // Delete returns nothing, so the success result carries null data.
                yield null;
            }
            case UPDATE_TOPIC_CONFIG -> topicWrites.updateConfig(id, required(p, "topic"),
                    body(p, TopicConfigUpdateRequest.class));
            // Only the request's totalCount is passed on.
            case ADD_PARTITIONS -> topicWrites.addPartitions(id, required(p, "topic"),
                    body(p, AddPartitionsRequest.class).totalCount());
            case CLONE_TOPIC -> topicWrites.clone(id, required(p, "topic"), required(p, "newName"));
            case RENAME_TOPIC -> topicWrites.rename(id, required(p, "topic"), required(p, "newName"));
            // partition, offset and timestamp are null when absent; position defaults to LATEST
            // and limit to 50.
            case BROWSE_MESSAGES -> messageReads.browse(id, required(p, "topic"), optionalNumber(p, "partition"),
                    position(p), optionalLong(p, "offset"), optionalLong(p, "timestamp"),
                    number(p, "limit", DEFAULT_BROWSE_LIMIT));
            // Blocks until the stream is stopped. The start command's request id is the stream id
            // that a later STOP must name, and COMPLETED is sent only after the tail ends.
            case STREAM_MESSAGES_START -> stream(command.getRequestId(), id, required(p, "topic"),
                    optionalNumber(p, "partition"));
            case PRODUCE_MESSAGE -> messageWrites.produce(id, required(p, "topic"), body(p, ProduceRequest.class));
            case CLUSTER_OVERVIEW -> overview.overview(id);
            case CLUSTER_METRICS -> dashboard.dashboard(id);
            // Never reached; these constants are listed so the switch expression covers every
            // value without a default.
            case OP_UNSPECIFIED, UNRECOGNIZED, STREAM_MESSAGES_STOP -> throw new IllegalStateException("handled above");
        };
    }

    /** Tails the topic, publishing each record under the start's request id until the stream is stopped. */
    private Object stream(String requestId, UUID clusterId, String topic, Integer partition) {
        // The flag is registered before tailing begins so that a STOP arriving during the tail can
        // find it. streamTail receives running::get as its keep-going check.
        AtomicBoolean running = new AtomicBoolean(true);
        streams.put(requestId, running);
        try {
            messageReads.streamTail(clusterId, topic, partition,
                    record -> results.emit(AgentResult.success(requestId, "STREAM_MESSAGES_START", record)),
                    running::get);
        } finally {
            // Runs even when streamTail throws, so the map never keeps an entry for a dead stream.
            streams.remove(requestId);
        }
        return null;
    }

    private Object stopStream(String streamId) {
        AtomicBoolean running = streams.get(streamId);
        // An unknown or already ended stream makes the STOP command itself fail.
        if (running == null) {
            throw NotFoundException.of("Message stream", streamId);
        }
        // Only clears the flag and does not wait. The start command's thread sees the flag, ends
        // the tail and removes the map entry.
        running.set(false);
        return null;
    }

    /** Keeps the command's cluster in the local registry, saving it (and dropping its admin client) when new or changed. */
    private ClusterConnection remember(com.lorvera.platform.grpc.ClusterConnection c) {
        UUID id;
        try {
            id = UUID.fromString(c.getId());
        } catch (IllegalArgumentException e) {
            throw ApiException.badRequest("The command's cluster id '" + c.getId() + "' is not a UUID.");
        }
        // Protobuf string getters return "" for unset fields, and absent turns those into null. An
        // unset security protocol becomes PLAINTEXT and an unset SASL mechanism becomes null.
        ClusterConnection connection = new ClusterConnection(id, absent(c.getName()), absent(c.getBootstrapServers()),
                enumValue(SecurityProtocol.class, c.getSecurityProtocol(), SecurityProtocol.PLAINTEXT),
                enumValue(SaslMechanism.class, c.getSaslMechanism(), null),
                absent(c.getSaslUsername()), absent(c.getSaslPassword()), absent(c.getOauthTokenEndpoint()),
                absent(c.getOauthClientId()), absent(c.getOauthClientSecret()), absent(c.getOauthScope()),
                absent(c.getSslTruststoreLocation()), absent(c.getSslTruststorePassword()),
                absent(c.getSslKeystoreLocation()), absent(c.getSslKeystorePassword()),
                absent(c.getSslKeyPassword()), absent(c.getJmxUrl()));
        Optional<StoredCluster> existing = store.find(id);
        // When the stored cluster, decoded, equals the incoming one, nothing is written and the
        // cached admin client is kept.
        if (existing.isPresent() && sameAs(existing.get(), connection)) {
            return connection;
        }
        // An existing record keeps its original createdAt; only the update time becomes now.
        Instant now = LocalClusterStore.now();
        // Every password and secret is sealed through the store before saving; the other fields
        // are copied as they stand.
        store.save(new StoredCluster(id, connection.name(), null, null, connection.bootstrapServers(),
                connection.securityProtocol(), connection.saslMechanism(), connection.saslUsername(),
                store.seal(connection.saslPassword()), connection.oauthTokenEndpoint(), connection.oauthClientId(),
                store.seal(connection.oauthClientSecret()), connection.oauthScope(),
                connection.sslTruststoreLocation(), store.seal(connection.sslTruststorePassword()),
                connection.sslKeystoreLocation(), store.seal(connection.sslKeystorePassword()),
                store.seal(connection.sslKeyPassword()), connection.jmxUrl(),
                existing.map(StoredCluster::createdAt).orElse(now), now));
        // The connection changed, so the next admin call must build a new client with the new
        // settings.
        adminClientManager.invalidate(id);
        return connection;
    }

    private boolean sameAs(StoredCluster stored, ClusterConnection connection) {
        try {
            // toConnection throws ApiException when the stored secrets can't be opened with the
            // current key. That case counts as changed, so remember rewrites the record under the
            // current key.
            return store.toConnection(stored).equals(connection);
        } catch (ApiException keyChanged) {
            return false;
        }
    }

    private <T> T body(Map<String, String> params, Class<T> type) {
        T body;
        try {
            // The JSON arrives as the string parameter "body". A parse error becomes a bad request
            // carrying Jackson's original message, without location details.
            body = mapper.readValue(required(params, "body"), type);
        } catch (JacksonException e) {
            throw ApiException.badRequest("The body is not a valid " + type.getSimpleName() + ": "
                    + e.getOriginalMessage());
        }
        // Violations are reported as "path message" pairs, sorted and joined with "; ", so the
        // text is the same whatever order the validator returns them in.
        Set<ConstraintViolation<T>> violations = validator.validate(body);
        if (!violations.isEmpty()) {
            throw ApiException.badRequest(violations.stream()
                    .map(v -> v.getPropertyPath() + " " + v.getMessage())
                    .sorted()
                    .collect(Collectors.joining("; ")));
        }
        return body;
    }

    private static String required(Map<String, String> params, String name) {
        String value = params.get(name);
        // A blank value counts as missing.
        if (value == null || value.isBlank()) {
            throw ApiException.badRequest("The parameter '" + name + "' is required.");
        }
        return value;
    }

    private static int number(Map<String, String> params, String name, int fallback) {
        Integer value = optionalNumber(params, name);
        return value == null ? fallback : value;
    }

    private static Integer optionalNumber(Map<String, String> params, String name) {
        Long value = optionalLong(params, name);
        // A value outside the int range makes Math.toIntExact throw ArithmeticException, which run
        // reports as FAILED with that exception's message.
        return value == null ? null : Math.toIntExact(value);
    }

    private static Long optionalLong(Map<String, String> params, String name) {
        String value = params.get(name);
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            // Surrounding spaces are trimmed, so " 42 " gives 42, while "4.2" is rejected as a bad
            // request.
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw ApiException.badRequest("The parameter '" + name + "' must be a number, not '" + value + "'.");
        }
    }

    private static StartPosition position(Map<String, String> params) {
        return enumValue(StartPosition.class, params.get("position"), StartPosition.LATEST);
    }

    private static <E extends Enum<E>> E enumValue(Class<E> type, String value, E fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            // Matching ignores case and treats hyphens as underscores; for example, "sasl-ssl"
            // selects SASL_SSL. The error message lists every constant.
            return Enum.valueOf(type, value.trim().toUpperCase().replace('-', '_'));
        } catch (IllegalArgumentException e) {
            throw ApiException.badRequest("'" + value + "' is not one of " + Arrays.toString(type.getEnumConstants()) + ".");
        }
    }

    private static String absent(String value) {
        // Expects a non-null value, as the protobuf getters always supply one.
        return value.isEmpty() ? null : value;
    }
}
