/*
 * Checks the generated agent protocol classes. First, an agent-to-server and a server-to-agent
 * message must survive serialization to bytes and parsing back, including the oneof case and the
 * params map, and the descriptor must carry the expected package. Then it runs an in-process gRPC
 * server whose bidirectional connect stream answers a register message with a registered reply and
 * closes. The test checks that the client receives that reply.
 */
package com.lorvera.platform.grpc;

import static org.assertj.core.api.Assertions.assertThat;

import io.grpc.ManagedChannel;
import io.grpc.Server;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;
import io.grpc.stub.StreamObserver;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class AgentProtocolTest {

    @Test
    void messagesSurviveTheirBytes() throws Exception {
        AgentUp up = AgentUp.newBuilder()
                .setRegister(Register.newBuilder().setAccessToken("token").setAgentVersion("1.0"))
                .build();
        ServerDown down = ServerDown.newBuilder().setExecute(Execute.newBuilder()
                .setRequestId("r1")
                .setOp(Op.DESCRIBE_TOPIC)
                .setConnection(ClusterConnection.newBuilder().setId("c1").setBootstrapServers("localhost:9092"))
                .putParams("topic", "orders"))
                .build();

        // Round trip through bytes; the parsed server message must equal the original, so no field
        // is lost.
        AgentUp upAgain = AgentUp.parseFrom(up.toByteArray());
        ServerDown downAgain = ServerDown.parseFrom(down.toByteArray());

        // getKindCase reports which field of the oneof is set, here register.
        assertThat(upAgain.getKindCase()).isEqualTo(AgentUp.KindCase.REGISTER);
        assertThat(upAgain.getRegister().getAccessToken()).isEqualTo("token");
        assertThat(downAgain).isEqualTo(down);
        assertThat(downAgain.getExecute().getParamsMap()).containsEntry("topic", "orders");
        assertThat(AgentProto.getDescriptor().getPackage()).isEqualTo("lorvera.agent.v1");
    }

    @Test
    void theConnectStreamCarriesBothDirections() throws Exception {
        String name = InProcessServerBuilder.generateName();
        // directExecutor runs the calls and callbacks on the calling thread instead of a separate
        // executor.
        Server server = InProcessServerBuilder.forName(name).directExecutor()
                .addService(new AgentGatewayGrpc.AgentGatewayImplBase() {
                    @Override
                    public StreamObserver<AgentUp> connect(StreamObserver<ServerDown> agent) {
                        // For each message received, the server replies with the access token plus
                        // "-user" as the username and then completes its side of the stream.
                        // Client errors and client completion are ignored.
                        return new StreamObserver<>() {
                            @Override
                            public void onNext(AgentUp up) {
                                agent.onNext(ServerDown.newBuilder().setRegistered(Registered.newBuilder()
                                        .setUsername(up.getRegister().getAccessToken() + "-user")).build());
                                agent.onCompleted();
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
        ManagedChannel channel = InProcessChannelBuilder.forName(name).directExecutor().build();
        try {
            // The client observer completes this future with the first server message or fails it
            // on a stream error, so the test can wait with a timeout.
            CompletableFuture<ServerDown> answer = new CompletableFuture<>();
            StreamObserver<AgentUp> up = AgentGatewayGrpc.newStub(channel).connect(new StreamObserver<>() {
                @Override
                public void onNext(ServerDown down) {
                    answer.complete(down);
                }

                @Override
                public void onError(Throwable t) {
                    answer.completeExceptionally(t);
                }

                @Override
                public void onCompleted() {
                }
            });
            // The server turns this token into the username with "-user" appended, which the
            // assertion below expects.
            up.onNext(AgentUp.newBuilder().setRegister(Register.newBuilder().setAccessToken("alice")).build());

            // Waits at most 5 seconds, so a missing reply fails the test instead of hanging it.
            assertThat(answer.get(5, TimeUnit.SECONDS).getRegistered().getUsername()).isEqualTo("alice-user");
        } finally {
            // shutdownNow in finally cancels the still-open call and releases the in-process
            // server even when the assertion fails.
            channel.shutdownNow();
            server.shutdownNow();
        }
    }
}
