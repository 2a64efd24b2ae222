/*
 * Runs the whole agent context against a gRPC test server on loopback and a Kafka broker shared
 * across tests, and drives it the way the real server would. The fake server records every AgentUp
 * the agent sends and keeps the agent's downstream observer, so tests can push Execute and Revoke
 * messages. The first @BeforeEach opens one HTTP subscription to /agent/results and collects its
 * SSE data lines. send pushes a command, status finds CommandStatus messages, and result finds the
 * matching JSON. All of these poll through await. State is static and never cleared, so every
 * lookup filters by a fresh random requestId.
 */
package com.lorvera.agent.link;

import static org.assertj.core.api.Assertions.assertThat;

import com.lorvera.agent.result.ResultChannel;
import com.lorvera.agent.store.LocalClusterStore;
import com.lorvera.platform.grpc.AgentGatewayGrpc;
import com.lorvera.platform.grpc.AgentUp;
import com.lorvera.platform.grpc.ClusterConnection;
import com.lorvera.platform.grpc.CommandStatus;
import com.lorvera.platform.grpc.Execute;
import com.lorvera.platform.grpc.Op;
import com.lorvera.platform.grpc.Registered;
import com.lorvera.platform.grpc.Revoke;
import com.lorvera.platform.grpc.ServerDown;
import com.lorvera.platform.testing.SharedKafka;

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/** The agent as it runs: its context, a Connect stream to a test server on loopback, and the result stream. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AgentLinkTest {

    /**
     * One random cluster id is shared by every command. aRevokedClusterIsForgotten expects the
     * store to hold this id after a command has run against it.
     */
    private static final String CLUSTER = UUID.randomUUID().toString();
    /**
     * Every message the agent sent, in arrival order, across all tests. gRPC threads append to it
     * while test threads stream over it, which is why it is copy-on-write.
     */
    private static final List<AgentUp> received = new CopyOnWriteArrayList<>();
    /**
     * Each JSON payload read from an SSE data line of the result stream.
     */
    private static final List<JsonNode> results = new CopyOnWriteArrayList<>();
    /**
     * The downstream observer of the most recent Connect call. It is set on a gRPC thread and read
     * by test threads.
     */
    private static volatile StreamObserver<ServerDown> agent;
    private static Server server;
    /**
     * The result subscription is opened only once for the whole class and reused by later tests.
     */
    private static CompletableFuture<HttpResponse<Stream<String>>> resultStream;

    @LocalServerPort
    int port;
    @Autowired
    ObjectMapper mapper;
    @Autowired
    LocalClusterStore store;
    @Autowired
    ResultChannel channel;
    @Autowired
    CommandExecutor executor;

    @DynamicPropertySource
    static void agentSettings(DynamicPropertyRegistry registry) throws Exception {
        // The server must be running before the context starts, because the agent's address needs
        // its port; port 0 lets the system choose a free one.
        server = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", 0))
                .addService(new AgentGatewayGrpc.AgentGatewayImplBase() {
                    @Override
                    public StreamObserver<AgentUp> connect(StreamObserver<ServerDown> down) {
                        agent = down;
                        // Every Connect is answered with Registered straight away, before the
                        // agent's first message is read.
                        down.onNext(ServerDown.newBuilder().setRegistered(Registered.newBuilder().setUsername("tester"))
                                .build());
                        // The returned observer only records what it receives; errors and
                        // completion are ignored.
                        return new StreamObserver<>() {
                            @Override
                            public void onNext(AgentUp up) {
                                received.add(up);
                            }

                            @Override
                            public void onError(Throwable t) {
                            }

                            @Override
                            public void onCompleted() {
                            }
                        };
                    }
                }).build().start();
        registry.add("lorvera.server.address", () -> "localhost:" + server.getPort());
        registry.add("lorvera.server.token", () -> "test-token");
        // Plaintext matches this server, which has no TLS. The 200ms heartbeat interval keeps the
        // heartbeat test short.
        registry.add("lorvera.server.plaintext", () -> "true");
        registry.add("lorvera.server.heartbeat-interval", () -> "200ms");
        // A fresh temporary directory keeps the agent's state and lock files out of the user's
        // home.
        String configDir = Files.createTempDirectory("lorvera-agent-test").toString();
        registry.add("lorvera.config-dir", () -> configDir);
    }

    @AfterAll
    static void stopServer() {
        server.shutdownNow();
    }

    @BeforeEach
    void subscribeToResults() {
        if (resultStream == null) {
            resultStream = HttpClient.newHttpClient().sendAsync(
                    HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/agent/results")).build(),
                    HttpResponse.BodyHandlers.ofLines()).thenApply(response -> {
                        // Reading the body blocks, so it runs on its own virtual thread. Only SSE
                        // data lines are kept, and substring(5) removes the prefix, so
                        // "data:{...}" becomes "{...}".
                        Thread.ofVirtual().start(() -> response.body()
                                .filter(line -> line.startsWith("data:"))
                                .forEach(line -> results.add(mapper.readTree(line.substring(5)))));
                        return response;
                    });
        }
        // Waiting for a result subscriber and an open Connect stream keeps a test from sending a
        // command before its result or the agent's stream can be seen.
        await(() -> channel.subscriberCount() > 0 && agent != null);
    }

    @Test
    void registersWithItsTokenAndSendsHeartbeats() {
        await(() -> received.stream().anyMatch(AgentUp::hasHeartbeat));

        // The first recorded message is expected to be the Register, because connect sends it
        // before anything else.
        assertThat(received.getFirst().getRegister().getAccessToken()).isEqualTo("test-token");
    }

    @Test
    void keepsItsTokenFromAPlaintextServerByDefault() throws Exception {
        // This second link uses TLS against the plaintext test server. Its one-minute heartbeat
        // means nothing else is sent during the one-second wait.
        ServerLink link = new ServerLink("localhost:" + server.getPort(), "tls-token", false, Duration.ofMinutes(1),
                executor);
        link.start();
        try {
            Thread.sleep(1_000);
        } finally {
            link.stop();
        }

        // The token is unique to this link, so any Register delivered over it would be found.
        // getRegister on a message of another kind returns a default with an empty token, which
        // does not match.
        assertThat(received).noneMatch(up -> up.getRegister().getAccessToken().equals("tls-token"));
    }

    @Test
    void testsTheConnection() {
        assertThat(succeeds(Op.TEST_CONNECTION).path("success").asBoolean()).isTrue();
    }

    @Test
    void listsTopics() {
        String topic = createTopic();

        JsonNode page = succeeds(Op.LIST_TOPICS, "search", topic);

        assertThat(page.path("content").get(0).path("name").asString()).isEqualTo(topic);
    }

    @Test
    void describesATopic() {
        String topic = createTopic();

        assertThat(succeeds(Op.DESCRIBE_TOPIC, "topic", topic).path("partitionCount").asInt()).isEqualTo(1);
    }

    @Test
    void createsATopicAfterCheckingItsBody() {
        String topic = createTopic();
        assertThat(succeeds(Op.DESCRIBE_TOPIC, "topic", topic).path("name").asString()).isEqualTo(topic);

        // A blank name must end the command as FAILED with a message about the body; fails waits
        // for that FAILED status.
        String error = fails(Op.CREATE_TOPIC, "body", "{\"name\":\"\",\"partitions\":1,\"replicationFactor\":1}");

        assertThat(error).contains("name must not be blank");
    }

    @Test
    void deletesATopic() {
        String topic = createTopic();

        succeeds(Op.DELETE_TOPIC, "topic", topic);

        // The expected text is exactly what KafkaSupport.describeTopic builds for an unknown
        // topic.
        assertThat(fails(Op.DESCRIBE_TOPIC, "topic", topic)).isEqualTo("Topic not found: " + topic);
    }

    @Test
    void updatesATopicConfig() {
        String topic = createTopic();

        JsonNode change = succeeds(Op.UPDATE_TOPIC_CONFIG, "topic", topic,
                "body", "{\"set\":{\"retention.ms\":\"60000\"}}");

        // The result lists config entries under "current"; only the retention.ms entry is checked,
        // and its value must be "60000".
        assertThat(change.path("current").valueStream()
                .filter(e -> e.path("name").asString().equals("retention.ms"))
                .map(e -> e.path("value").asString())).containsExactly("60000");
    }

    @Test
    void addsPartitions() {
        String topic = createTopic();

        // The topic starts with one partition and is raised to a total of three.
        assertThat(succeeds(Op.ADD_PARTITIONS, "topic", topic, "body", "{\"totalCount\":3}")
                .path("current").asInt()).isEqualTo(3);
    }

    @Test
    void clonesATopic() {
        String topic = createTopic();
        String copy = topic + "-clone";

        succeeds(Op.CLONE_TOPIC, "topic", topic, "newName", copy);

        assertThat(succeeds(Op.DESCRIBE_TOPIC, "topic", copy).path("name").asString()).isEqualTo(copy);
        // The source topic must still be describable after it has been cloned.
        succeeds(Op.DESCRIBE_TOPIC, "topic", topic);
    }

    @Test
    void renamesATopic() {
        String topic = createTopic();
        String renamed = topic + "-renamed";

        succeeds(Op.RENAME_TOPIC, "topic", topic, "newName", renamed);

        succeeds(Op.DESCRIBE_TOPIC, "topic", renamed);
        assertThat(fails(Op.DESCRIBE_TOPIC, "topic", topic)).startsWith("Topic not found");
    }

    @Test
    void producesAndBrowsesMessages() throws Exception {
        String topic = createTopic();

        succeeds(Op.PRODUCE_MESSAGE, "topic", topic, "body", "{\"key\":\"k\",\"value\":\"hello\"}");
        JsonNode page = succeeds(Op.BROWSE_MESSAGES, "topic", topic, "position", "EARLIEST");

        assertThat(page.path("records").get(0).path("value").asString()).isEqualTo("hello");
        // The shared subscription must have been answered as an event stream.
        assertThat(resultStream.get().headers().firstValue("Content-Type")).hasValueSatisfying(
                type -> assertThat(type).startsWith("text/event-stream"));
    }

    @Test
    void streamsNewMessagesUntilStopped() throws Exception {
        String topic = createTopic();
        // send is used instead of succeeds because a stream command only completes once it is
        // stopped.
        String streamId = send(Op.STREAM_MESSAGES_START, "topic", topic);
        await(() -> status(streamId, CommandStatus.State.STARTED).isPresent());

        // Messages are produced up to 50 times, 200ms apart, until at least one result tagged with
        // the stream's requestId arrives.
        for (int i = 0; i < 50 && results.stream().noneMatch(r -> r.path("requestId").asString().equals(streamId)); i++) {
            succeeds(Op.PRODUCE_MESSAGE, "topic", topic, "body", "{\"value\":\"live\"}");
            Thread.sleep(200);
        }
        succeeds(Op.STREAM_MESSAGES_STOP, "streamId", streamId);
        // Stopping the stream is what moves its command to COMPLETED.
        await(() -> status(streamId, CommandStatus.State.COMPLETED).isPresent());

        assertThat(results).filteredOn(r -> r.path("requestId").asString().equals(streamId))
                .first().satisfies(r -> assertThat(r.path("data").path("value").asString()).isEqualTo("live"));
    }

    @Test
    void describesTheCluster() {
        JsonNode overview = succeeds(Op.CLUSTER_OVERVIEW);

        assertThat(overview.path("brokerCount").asInt()).isEqualTo(1);
        assertThat(overview.path("controllers").size()).isEqualTo(1);
    }

    @Test
    void measuresTheCluster() {
        createTopic();

        JsonNode dashboard = succeeds(Op.CLUSTER_METRICS);

        assertThat(dashboard.path("status").asString()).isEqualTo("HEALTHY");
        assertThat(dashboard.path("partitions").path("totalPartitions").asInt()).isPositive();
    }

    @Test
    void aFailingOpReportsTheSameErrorOnTheStreamAndTheResult() {
        String requestId = send(Op.DESCRIBE_TOPIC, "topic", "no-such-topic");
        await(() -> status(requestId, CommandStatus.State.FAILED).isPresent());

        // The chained isEqualTo checks that the status error equals the result error, and that
        // both equal the literal text.
        assertThat(status(requestId, CommandStatus.State.FAILED).get().getError())
                .isEqualTo(result(requestId).path("error").asString())
                .isEqualTo("Topic not found: no-such-topic");
        // A command with no op, and a topic command missing its "topic" param, both have to fail
        // with a readable message.
        assertThat(fails(Op.OP_UNSPECIFIED)).contains("no operation");
        assertThat(fails(Op.DESCRIBE_TOPIC)).contains("'topic' is required");
    }

    @Test
    void aRevokedClusterIsForgotten() {
        // Running a command first makes sure the store holds the cluster before it is revoked.
        succeeds(Op.CLUSTER_OVERVIEW);
        UUID id = UUID.fromString(CLUSTER);
        assertThat(store.find(id)).isPresent();

        // The Revoke is pushed straight down the agent's stream, using the cluster id as the grant
        // id.
        agent.onNext(ServerDown.newBuilder().setRevoke(Revoke.newBuilder().setGrantId(CLUSTER)).build());

        await(() -> store.find(id).isEmpty());
    }

    private String createTopic() {
        String topic = "agent-" + UUID.randomUUID();
        succeeds(Op.CREATE_TOPIC, "body", "{\"name\":\"" + topic + "\",\"partitions\":1,\"replicationFactor\":1}");
        return topic;
    }

    private JsonNode succeeds(Op op, String... params) {
        String requestId = send(op, params);
        // Waiting for either state lets a failed command surface through the assertion below with
        // its error text, instead of as a 30-second timeout.
        await(() -> status(requestId, CommandStatus.State.COMPLETED).isPresent()
                || status(requestId, CommandStatus.State.FAILED).isPresent());
        JsonNode result = result(requestId);
        // as() puts the command's error text into the failure description.
        assertThat(result.path("ok").asBoolean()).as(result.path("error").asString()).isTrue();
        return result.path("data");
    }

    private String fails(Op op, String... params) {
        String requestId = send(op, params);
        await(() -> status(requestId, CommandStatus.State.FAILED).isPresent());
        return result(requestId).path("error").asString();
    }

    private static String send(Op op, String... params) {
        String requestId = UUID.randomUUID().toString();
        Execute.Builder execute = Execute.newBuilder().setRequestId(requestId).setOp(op)
                .setConnection(ClusterConnection.newBuilder().setId(CLUSTER).setName("shared")
                        .setBootstrapServers(SharedKafka.broker().getBrokersAsString()));
        // params alternate key and value and must have an even length; for example ("topic", t,
        // "body", b) becomes two params.
        for (int i = 0; i < params.length; i += 2) {
            execute.putParams(params[i], params[i + 1]);
        }
        // A gRPC StreamObserver must not be called from several threads at once, so sends from
        // test threads are serialized on the class lock.
        synchronized (AgentLinkTest.class) {
            agent.onNext(ServerDown.newBuilder().setExecute(execute).build());
        }
        return requestId;
    }

    private static Optional<CommandStatus> status(String requestId, CommandStatus.State state) {
        // Returns the first status that matches both the requestId and the state.
        return received.stream().filter(AgentUp::hasStatus).map(AgentUp::getStatus)
                .filter(s -> s.getRequestId().equals(requestId) && s.getState() == state).findFirst();
    }

    private static JsonNode result(String requestId) {
        // Waits until a result tagged with the requestId has arrived, then returns the first such
        // result.
        await(() -> results.stream().anyMatch(r -> r.path("requestId").asString().equals(requestId)));
        return results.stream().filter(r -> r.path("requestId").asString().equals(requestId)).findFirst().get();
    }

    private static void await(BooleanSupplier condition) {
        // Polls every 20ms for up to 30 seconds.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            // The test fails once the deadline has passed; an interrupt while sleeping is rethrown
            // as IllegalStateException.
            assertThat(System.currentTimeMillis()).as("waiting for the agent").isLessThan(deadline);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
