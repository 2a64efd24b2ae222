/*
 * Keeps one bidirectional gRPC stream open to the server and carries all traffic between the
 * server and the command executor. start builds the channel and queues a first connect plus
 * fixed-rate heartbeats on a single scheduler thread. connect opens a stream, publishes its
 * sending side under the instance lock and sends a Register first. Inbound messages go through
 * receive. When a stream errors or ends, reconnect clears it and queues a new connect after a
 * fixed delay, for as long as running is true. Every outgoing message goes through the
 * synchronized send, so heartbeats, executor statuses and stream swaps never interleave.
 */
package com.lorvera.agent.link;

import com.lorvera.agent.LorveraAgentApplication;
import com.lorvera.platform.grpc.AgentGatewayGrpc;
import com.lorvera.platform.grpc.AgentUp;
import com.lorvera.platform.grpc.Heartbeat;
import com.lorvera.platform.grpc.Register;
import com.lorvera.platform.grpc.ServerDown;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.stub.StreamObserver;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

/**
 * The agent's link to the Lorvera server: one {@code AgentGateway.Connect} stream that registers,
 * sends heartbeats and command statuses, and hands the server's commands to {@link CommandExecutor}.
 * A stream that fails or ends is opened again after a short delay. The link uses TLS and checks the
 * server's certificate against the JVM's trust store, unless {@code lorvera.server.plaintext} is set
 * for a server on this machine.
 */
@Component
public class ServerLink implements SmartLifecycle {

    private static final Logger log = LoggerFactory.getLogger(ServerLink.class);
    /**
     * The same three-second pause is used after every failed or ended stream; there is no growing
     * back-off.
     */
    private static final Duration RECONNECT_DELAY = Duration.ofSeconds(3);
    /**
     * getImplementationVersion reads the jar manifest and returns null when there is none, for
     * example when running from a classes directory, so the version then reads "development".
     */
    private static final String AGENT_VERSION = Objects.requireNonNullElse(
            LorveraAgentApplication.class.getPackage().getImplementationVersion(), "development");

    private final String address;
    private final String token;
    private final boolean plaintext;
    private final Duration heartbeatInterval;
    private final CommandExecutor executor;
    /**
     * Having one thread means connect, reconnect scheduling and heartbeats never run at the same
     * time as each other; only gRPC callbacks arrive on other threads.
     */
    private final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(Thread.ofVirtual().name("lorvera-link").factory());

    /**
     * The channel is built once in start and reused by every reopened stream; only stop shuts it
     * down.
     */
    private ManagedChannel channel;
    /**
     * This is the sending side of the current stream, or null between streams; it is read and
     * written only while holding this object's monitor.
     */
    private StreamObserver<AgentUp> outbound;
    /**
     * It is volatile because stop writes it while gRPC callback threads and the scheduler thread
     * read it.
     */
    private volatile boolean running;

    public ServerLink(@Value("${lorvera.server.address}") String address,
                      @Value("${lorvera.server.token}") String token,
                      @Value("${lorvera.server.plaintext}") boolean plaintext,
                      @Value("${lorvera.server.heartbeat-interval}") Duration heartbeatInterval,
                      CommandExecutor executor) {
        this.address = address;
        this.token = token;
        this.plaintext = plaintext;
        this.heartbeatInterval = heartbeatInterval;
        this.executor = executor;
    }

    @Override
    public void start() {
        ManagedChannelBuilder<?> builder = ManagedChannelBuilder.forTarget(address);
        // The test sets plaintext for its loopback server; otherwise the default TLS settings
        // verify the server certificate.
        channel = (plaintext ? builder.usePlaintext() : builder.useTransportSecurity()).build();
        // This must be set before the first connect is queued, because connect returns at once
        // while running is false.
        running = true;
        scheduler.execute(this::connect);
        // The first heartbeat is sent one interval after start; with 200ms they go out at 200,
        // 400, 600ms and so on. Any heartbeat sent before a stream exists is dropped by send.
        scheduler.scheduleAtFixedRate(this::heartbeat, heartbeatInterval.toMillis(),
                heartbeatInterval.toMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public void stop() {
        // Clearing the flag first means the onCompleted or onError that shutting down triggers
        // will not queue another connect.
        running = false;
        // shutdownNow cancels a pending reconnect and all future heartbeats.
        scheduler.shutdownNow();
        // The stream is half-closed under the lock so that a concurrent send cannot use it after
        // onCompleted has been called.
        synchronized (this) {
            if (outbound != null) {
                outbound.onCompleted();
                outbound = null;
            }
        }
        // The channel is closed last, after the stream has been half-closed.
        channel.shutdownNow();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    private void connect() {
        // A connect that was queued before stop runs as a no-op.
        if (!running) {
            return;
        }
        log.info("Connecting to the Lorvera server at {}", address);
        // The async stub returns the sending observer at once; the callbacks below run later on
        // gRPC threads.
        StreamObserver<AgentUp> stream = AgentGatewayGrpc.newStub(channel).connect(new StreamObserver<>() {
            @Override
            public void onNext(ServerDown down) {
                receive(down);
            }

            @Override
            public void onError(Throwable t) {
                log.warn("The link to the Lorvera server at {} failed: {}", address, t.getMessage());
                // A failure and a normal close both lead to the same delayed reconnect.
                reconnect();
            }

            @Override
            public void onCompleted() {
                log.info("The Lorvera server closed the link");
                reconnect();
            }
        });
        // The new stream is published under the lock so that send sees it, together with
        // heartbeats and statuses arriving from other threads.
        synchronized (this) {
            outbound = stream;
        }
        // Each stream, including every reopened one, starts with a Register carrying the token and
        // the agent version.
        send(AgentUp.newBuilder().setRegister(Register.newBuilder()
                .setAccessToken(token).setAgentVersion(AGENT_VERSION)).build());
    }

    private void reconnect() {
        // Clearing the stream means anything sent during the reconnect delay is discarded instead
        // of reaching a dead stream.
        synchronized (this) {
            outbound = null;
        }
        // While stopping, running is already false, so nothing is scheduled on the scheduler that
        // is shutting down.
        if (running) {
            scheduler.schedule(this::connect, RECONNECT_DELAY.toMillis(), TimeUnit.MILLISECONDS);
        }
    }

    private void receive(ServerDown down) {
        switch (down.getKindCase()) {
            case REGISTERED -> log.info("Registered with the Lorvera server as {}", down.getRegistered().getUsername());
            // Each status is wrapped and sent on whichever stream is current at that moment, so a
            // status reported after a reconnect goes out on the new stream.
            case EXECUTE -> executor.execute(down.getExecute(),
                    status -> send(AgentUp.newBuilder().setStatus(status).build()));
            case REVOKE -> executor.revoke(down.getRevoke().getGrantId());
            // Keepalives and messages with no kind set need no reply.
            case KEEPALIVE, KIND_NOT_SET -> { }
        }
    }

    private void heartbeat() {
        send(AgentUp.newBuilder().setHeartbeat(Heartbeat.newBuilder()
                .setSentAtEpochMs(System.currentTimeMillis())).build());
    }

    /** Sends one message on the current stream; without a stream the message is dropped. */
    private synchronized void send(AgentUp message) {
        // There is no buffer: a message with no stream to carry it is lost.
        if (outbound == null) {
            return;
        }
        try {
            // Exceptions are caught here because scheduleAtFixedRate stops all later runs once a
            // run throws, so an error on a closed stream would otherwise end the heartbeats for
            // good.
            outbound.onNext(message);
        } catch (RuntimeException e) {
            log.debug("Could not send to the Lorvera server: {}", e.getMessage());
        }
    }
}
