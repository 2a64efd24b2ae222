/*
 * Holds one lazily started embedded KRaft broker shared by every test in the JVM and builds
 * ClusterConnection values that point at it. broker() creates and configures the broker on its
 * first call under the class lock and registers a shutdown hook to destroy it. commitOffset and
 * the two shorter connection factories call broker() themselves, so any of them can be the first
 * use. Plaintext connections use the broker's address string, while SASL connections look up the
 * port bound to the SASL listener.
 */
package com.lorvera.platform.testing;

import com.lorvera.platform.cluster.domain.SaslMechanism;
import com.lorvera.platform.cluster.domain.SecurityProtocol;
import com.lorvera.platform.kafka.ClusterConnection;

import java.util.Map;
import java.util.UUID;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.network.ListenerName;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;

/**
 * One in-JVM KRaft broker for the whole test run, started on first use. It listens on PLAINTEXT and
 * on SASL_PLAINTEXT (PLAIN, user {@value #SASL_USER}).
 */
public final class SharedKafka {

    public static final String SASL_USER = "lorvera";
    public static final String SASL_PASSWORD = "lorvera-secret";
    /**
     * The same name appears in the listener list, the protocol map, the per-listener JAAS key
     * (lowercased there) and the port lookup in saslConnection, so all four must agree.
     */
    private static final String SASL_LISTENER = "SASL_EXTERNAL";

    /**
     * Null until the first call to broker(), and only read or written under the class lock there.
     */
    private static EmbeddedKafkaKraftBroker broker;

    private SharedKafka() {}

    public static synchronized EmbeddedKafkaKraftBroker broker() {
        if (broker == null) {
            // One broker, with one partition as the partition count.
            broker = new EmbeddedKafkaKraftBroker(1, 1);
            // Every listener binds port 0 so the OS picks free ports. The JAAS entry declares the
            // single PLAIN user the SASL listener accepts, with its password.
            broker.brokerProperties(Map.of(
                    "listeners", "EXTERNAL://localhost:0," + SASL_LISTENER + "://localhost:0,CONTROLLER://localhost:0",
                    "listener.security.protocol.map",
                    "EXTERNAL:PLAINTEXT," + SASL_LISTENER + ":SASL_PLAINTEXT,CONTROLLER:PLAINTEXT",
                    "sasl.enabled.mechanisms", "PLAIN",
                    "listener.name." + SASL_LISTENER.toLowerCase() + ".plain.sasl.jaas.config",
                    "org.apache.kafka.common.security.plain.PlainLoginModule required user_" + SASL_USER
                            + "=\"" + SASL_PASSWORD + "\";"));
            // This call starts the broker, so the properties must be set before it.
            broker.afterPropertiesSet();
            // The broker stays up until the JVM exits; the hook destroys it then.
            Runtime.getRuntime().addShutdownHook(new Thread(broker::destroy));
        }
        return broker;
    }

    /** Commits {@code offset} for {@code group} on partition 0 of {@code topic}, creating the group without members. */
    public static void commitOffset(String group, String topic, long offset) throws Exception {
        // A short-lived admin client against the shared broker; waiting on all() makes sure the
        // commit is done before the caller goes on.
        try (Admin admin = Admin.create(Map.of("bootstrap.servers", broker().getBrokersAsString()))) {
            admin.alterConsumerGroupOffsets(group, Map.of(new TopicPartition(topic, 0), new OffsetAndMetadata(offset)))
                    .all().get();
        }
    }

    /** A plaintext connection to the shared broker. */
    public static ClusterConnection connection(UUID id) {
        return connection(id, broker().getBrokersAsString(), SecurityProtocol.PLAINTEXT, null, null);
    }

    /** A SASL/PLAIN connection to the shared broker's SASL listener. */
    public static ClusterConnection saslConnection(String password) {
        // Reads the port the single broker actually bound for the SASL listener, since that
        // listener was configured with port 0.
        int port = broker().getCluster().brokers().values().iterator().next()
                .boundPort(new ListenerName(SASL_LISTENER));
        return connection(UUID.randomUUID(), "localhost:" + port, SecurityProtocol.SASL_PLAINTEXT,
                SASL_USER, password);
    }

    public static ClusterConnection connection(UUID id, String bootstrapServers, SecurityProtocol protocol,
                                               String saslUser, String saslPassword) {
        // A SASL mechanism is set only when a user is given, and every remaining field is null.
        return new ClusterConnection(id, "test", bootstrapServers, protocol,
                saslUser == null ? null : SaslMechanism.PLAIN, saslUser, saslPassword,
                null, null, null, null, null, null, null, null, null, null);
    }
}
