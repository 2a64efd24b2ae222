package com.lorvera.stubs;

import com.lorvera.platform.grpc.AgentGatewayGrpc;
import com.lorvera.platform.grpc.AgentUp;
import com.lorvera.platform.grpc.ClusterConnection;
import com.lorvera.platform.grpc.Execute;
import com.lorvera.platform.grpc.Keepalive;
import com.lorvera.platform.grpc.Op;
import com.lorvera.platform.grpc.Registered;
import com.lorvera.platform.grpc.Revoke;
import com.lorvera.platform.grpc.ServerDown;

import io.grpc.Server;
import io.grpc.Status;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the Lorvera server on local runs. It is not the server: it serves
 * {@code AgentGateway.Connect} on a loopback port, answers Register with Registered when the token
 * matches (else ends the stream UNAUTHENTICATED), sends Keepalive now and then, prints every
 * Heartbeat and CommandStatus, and turns lines typed on standard input into commands:
 * {@code OP key=value ...} becomes an Execute on the one cluster it was started with, and
 * {@code revoke ID} a Revoke.
 *
 * <p>Arguments: port token bootstrap-servers [jmx-url].
 */
public final class LorveraServerStandIn extends AgentGatewayGrpc.AgentGatewayImplBase {

    private final String token;
    private final ClusterConnection cluster;
    private final Set<StreamObserver<ServerDown>> agents = new CopyOnWriteArraySet<>();

    LorveraServerStandIn(String token, ClusterConnection cluster) {
        this.token = token;
        this.cluster = cluster;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Usage: LorveraServerStandIn PORT TOKEN BOOTSTRAP_SERVERS [JMX_URL]");
            System.exit(2);
        }
        ClusterConnection cluster = ClusterConnection.newBuilder()
                .setId(UUID.randomUUID().toString())
                .setName("local")
                .setBootstrapServers(args[2])
                .setJmxUrl(args.length > 3 ? args[3] : "")
                .build();
        LorveraServerStandIn standIn = new LorveraServerStandIn(args[1], cluster);
        Server server = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])))
                .addService(standIn)
                .build()
                .start();
        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(() -> standIn.broadcast(
                ServerDown.newBuilder().setKeepalive(Keepalive.newBuilder()
                        .setSentAtEpochMs(System.currentTimeMillis())).build()), 20, 20, TimeUnit.SECONDS);
        System.out.printf("Lorvera server stand-in on 127.0.0.1:%s, cluster %s (%s)%n",
                args[0], cluster.getId(), cluster.getBootstrapServers());
        System.out.println("Type OP key=value ... (for example LIST_TOPICS) or revoke ID");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) {
                standIn.command(line.trim().split("\\s+"));
            }
        }
        server.shutdownNow();
    }

    private void command(String[] words) {
        if (words[0].equalsIgnoreCase("revoke") && words.length == 2) {
            broadcast(ServerDown.newBuilder().setRevoke(Revoke.newBuilder().setGrantId(words[1])).build());
            return;
        }
        Op op;
        try {
            op = Op.valueOf(words[0].toUpperCase());
        } catch (IllegalArgumentException e) {
            System.out.println("Unknown op " + words[0] + "; one of " + List.of(Op.values()));
            return;
        }
        Execute.Builder execute = Execute.newBuilder()
                .setRequestId(UUID.randomUUID().toString())
                .setUserId("local-user")
                .setOp(op)
                .setConnection(cluster);
        for (int i = 1; i < words.length; i++) {
            int eq = words[i].indexOf('=');
            if (eq > 0) {
                execute.putParams(words[i].substring(0, eq), words[i].substring(eq + 1));
            }
        }
        System.out.println("-> " + op + " " + execute.getRequestId() + " " + execute.getParamsMap());
        broadcast(ServerDown.newBuilder().setExecute(execute).build());
    }

    private void broadcast(ServerDown message) {
        for (StreamObserver<ServerDown> agent : agents) {
            synchronized (agent) {
                agent.onNext(message);
            }
        }
    }

    @Override
    public StreamObserver<AgentUp> connect(StreamObserver<ServerDown> agent) {
        return new StreamObserver<>() {
            @Override
            public void onNext(AgentUp up) {
                switch (up.getKindCase()) {
                    case REGISTER -> register(agent, up);
                    case HEARTBEAT -> System.out.println("<- heartbeat " + up.getHeartbeat().getSentAtEpochMs());
                    case STATUS -> System.out.println("<- " + up.getStatus().getState() + " "
                            + up.getStatus().getRequestId() + " " + up.getStatus().getError());
                    case KIND_NOT_SET -> { }
                }
            }

            @Override
            public void onError(Throwable t) {
                agents.remove(agent);
            }

            @Override
            public void onCompleted() {
                agents.remove(agent);
                agent.onCompleted();
            }
        };
    }

    private void register(StreamObserver<ServerDown> agent, AgentUp up) {
        if (!token.equals(up.getRegister().getAccessToken())) {
            System.out.println("<- register with a wrong token: refused");
            agent.onError(Status.UNAUTHENTICATED.withDescription("The access token is not valid").asRuntimeException());
            return;
        }
        System.out.println("<- register, agent " + up.getRegister().getAgentVersion());
        agents.add(agent);
        synchronized (agent) {
            agent.onNext(ServerDown.newBuilder().setRegistered(Registered.newBuilder()
                    .setUserId("local-user").setUsername("local")).build());
        }
    }
}
