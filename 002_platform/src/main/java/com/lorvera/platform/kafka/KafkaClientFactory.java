/*
 * Turns a ClusterConnection into configured Kafka admin, consumer and producer clients. Each
 * public create method starts from baseConfig, which puts bootstrap servers and the security
 * protocol into a fresh map and then layers on SSL store settings and a SASL JAAS stanza. The
 * create method then adds settings for its client type. Consumers and producers apply caller
 * overrides last, so an override replaces anything set before it. Apart from the request timeout
 * and poll limit read once in the constructor, nothing is shared between calls.
 */
package com.lorvera.platform.kafka;

import com.lorvera.platform.cluster.domain.SaslMechanism;
import com.lorvera.platform.common.config.LorveraKafkaProperties;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.config.SaslConfigs;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Builds Kafka clients (AdminClient, consumer, producer) from a {@link ClusterConnection}.
 * All security wiring (plaintext, SSL/mTLS, and the SASL mechanisms — PLAIN,
 * SCRAM-SHA-256/512, OAUTHBEARER) is centralized here.
 *
 * <p>The returned clients are <em>not</em> closed by this factory — the caller owns their
 * lifecycle.
 */
@Component
public class KafkaClientFactory {

    /**
     * These class names are used as plain strings, in config values and inside the JAAS text, and
     * Kafka loads the classes when the client starts.
     */
    private static final String OAUTH_CALLBACK_HANDLER =
            "org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginCallbackHandler";
    private static final String PLAIN_LOGIN_MODULE =
            "org.apache.kafka.common.security.plain.PlainLoginModule";
    private static final String SCRAM_LOGIN_MODULE =
            "org.apache.kafka.common.security.scram.ScramLoginModule";
    private static final String OAUTH_LOGIN_MODULE =
            "org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule";

    private final int requestTimeoutMs;
    private final int maxPollRecords;

    public KafkaClientFactory(LorveraKafkaProperties properties) {
        // Kept as int milliseconds because the timeout settings below are given ints; for example,
        // 30 s becomes 30000, and the doubled API timeout becomes 60000.
        this.requestTimeoutMs = (int) properties.adminClient().requestTimeout().toMillis();
        this.maxPollRecords = properties.consumer().maxPollRecords();
    }

    /** Creates an AdminClient for management operations. */
    public Admin createAdminClient(ClusterConnection connection) {
        Map<String, Object> config = baseConfig(connection);
        config.put(AdminClientConfig.CLIENT_ID_CONFIG, "lorvera-admin-" + connection.id());
        config.put(AdminClientConfig.REQUEST_TIMEOUT_MS_CONFIG, requestTimeoutMs);
        // Twice the request timeout, so one API call can span a request plus the single retry
        // allowed on the next line.
        config.put(AdminClientConfig.DEFAULT_API_TIMEOUT_MS_CONFIG, requestTimeoutMs * 2);
        config.put(AdminClientConfig.RETRIES_CONFIG, 1);
        return AdminClient.create(config);
    }

    /**
     * Creates an ad-hoc console consumer. Auto-commit is disabled.
     */
    public KafkaConsumer<byte[], byte[]> createConsumer(ClusterConnection connection, String groupId) {
        // The empty override map makes putAll in the overload add nothing.
        return createConsumer(connection, groupId, Map.of());
    }

    /** Creates a consumer as above, with {@code overrides} applied last. */
    public KafkaConsumer<byte[], byte[]> createConsumer(ClusterConnection connection, String groupId,
                                                        Map<String, Object> overrides) {
        Map<String, Object> config = baseConfig(connection);
        config.put(ConsumerConfig.CLIENT_ID_CONFIG, "lorvera-consumer-" + connection.id());
        config.put(ConsumerConfig.GROUP_ID_CONFIG, groupId);
        config.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class);
        config.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class);
        // With auto-commit off, polling never moves the group's committed offsets unless the
        // caller commits them itself.
        config.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, false);
        config.put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, maxPollRecords);
        // A group with no committed offset starts from the beginning of each partition instead of
        // only receiving new records.
        config.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        config.put(ConsumerConfig.REQUEST_TIMEOUT_MS_CONFIG, requestTimeoutMs);
        config.put(ConsumerConfig.DEFAULT_API_TIMEOUT_MS_CONFIG, requestTimeoutMs * 2);
        // Applied last, so any earlier key can be replaced, including keys from baseConfig; for
        // example, auto.offset.reset=latest replaces earliest.
        config.putAll(overrides);
        return new KafkaConsumer<>(config);
    }

    /** Creates a byte-array producer with {@code acks=all}. */
    public KafkaProducer<byte[], byte[]> createProducer(ClusterConnection connection) {
        return createProducer(connection, Map.of());
    }

    /** Creates a producer as above, with {@code overrides} applied last. */
    public KafkaProducer<byte[], byte[]> createProducer(ClusterConnection connection,
                                                        Map<String, Object> overrides) {
        Map<String, Object> config = baseConfig(connection);
        config.put(ProducerConfig.CLIENT_ID_CONFIG, "lorvera-producer-" + connection.id());
        config.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class);
        config.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class);
        // The leader confirms a write only after all in-sync replicas have it.
        config.put(ProducerConfig.ACKS_CONFIG, "all");
        config.put(ProducerConfig.REQUEST_TIMEOUT_MS_CONFIG, requestTimeoutMs);
        // Kafka rejects a delivery timeout shorter than the request timeout plus linger time, and
        // doubling keeps it above that when linger is small.
        config.put(ProducerConfig.DELIVERY_TIMEOUT_MS_CONFIG, requestTimeoutMs * 2);
        // This bounds how long send can block waiting for metadata or buffer space.
        config.put(ProducerConfig.MAX_BLOCK_MS_CONFIG, requestTimeoutMs * 2);
        config.putAll(overrides);
        return new KafkaProducer<>(config);
    }

    /** Shared bootstrap + security configuration applied to every client type. */
    private Map<String, Object> baseConfig(ClusterConnection connection) {
        Map<String, Object> config = new HashMap<>();
        // The constant comes from ProducerConfig but names the shared bootstrap.servers key, which
        // admin and consumer clients read too; the same holds for security.protocol on the next
        // line.
        config.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, connection.bootstrapServers());
        // The enum constant name is used as-is, so it must match Kafka's protocol names, such as
        // SASL_SSL.
        config.put(AdminClientConfig.SECURITY_PROTOCOL_CONFIG, connection.securityProtocol().name());

        applySsl(config, connection);
        // applySasl can throw, so a connection that is missing its mechanism fails before any
        // client is built.
        applySasl(config, connection);
        return config;
    }

    private void applySsl(Map<String, Object> config, ClusterConnection c) {
        if (!c.securityProtocol().usesSsl()) {
            return;
        }
        // Blank values are left out so Kafka's defaults apply; for example, one-way TLS sets no
        // keystore fields.
        putIfText(config, "ssl.truststore.location", c.sslTruststoreLocation());
        putIfText(config, "ssl.truststore.password", c.sslTruststorePassword());
        putIfText(config, "ssl.keystore.location", c.sslKeystoreLocation());
        putIfText(config, "ssl.keystore.password", c.sslKeystorePassword());
        putIfText(config, "ssl.key.password", c.sslKeyPassword());
    }

    private void applySasl(Map<String, Object> config, ClusterConnection c) {
        if (!c.securityProtocol().usesSasl()) {
            return;
        }
        SaslMechanism mechanism = c.saslMechanism();
        if (mechanism == null) {
            // SASL protocols cannot work without a mechanism, so this fails fast instead of
            // letting Kafka fail later.
            throw new IllegalArgumentException(
                    "A SASL mechanism is required for " + c.securityProtocol());
        }
        config.put(SaslConfigs.SASL_MECHANISM, mechanism.kafkaName());

        switch (mechanism) {
            // With username u and password p"w, the value is:
            // org.apache.kafka.common.security.plain.PlainLoginModule required username="u"
            // password="p\"w";
            case PLAIN -> config.put(SaslConfigs.SASL_JAAS_CONFIG, jaas(
                    PLAIN_LOGIN_MODULE, orderedCredentials("username", c.saslUsername(), "password", c.saslPassword())));
            case SCRAM_SHA_256, SCRAM_SHA_512 -> config.put(SaslConfigs.SASL_JAAS_CONFIG, jaas(
                    SCRAM_LOGIN_MODULE, orderedCredentials("username", c.saslUsername(), "password", c.saslPassword())));
            case OAUTHBEARER -> {
                Map<String, String> options = new LinkedHashMap<>();
                // Blank OAuth options are dropped, so with none of them set the stanza reads just
                // "...OAuthBearerLoginModule required;".
                if (StringUtils.hasText(c.oauthClientId())) options.put("clientId", c.oauthClientId());
                if (StringUtils.hasText(c.oauthClientSecret())) options.put("clientSecret", c.oauthClientSecret());
                if (StringUtils.hasText(c.oauthScope())) options.put("scope", c.oauthScope());
                config.put(SaslConfigs.SASL_JAAS_CONFIG, jaas(OAUTH_LOGIN_MODULE, options));
                // The callback handler fetches the token from the endpoint URL set on the next
                // line.
                config.put(SaslConfigs.SASL_LOGIN_CALLBACK_HANDLER_CLASS, OAUTH_CALLBACK_HANDLER);
                putIfText(config, SaslConfigs.SASL_OAUTHBEARER_TOKEN_ENDPOINT_URL, c.oauthTokenEndpoint());
            }
            // The mechanism name is still set above, but no JAAS config is added for it.
            default -> { /* other mechanisms get no JAAS configuration here */ }
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Builds a credential option map preserving the {@code (userKey, userVal, passKey, passVal)} order. */
    private static Map<String, String> orderedCredentials(String userKey, String userVal, String passKey, String passVal) {
        Map<String, String> map = new LinkedHashMap<>();
        // Only null drops a credential here; an empty string is still written as key="", unlike
        // putIfText.
        if (userVal != null) map.put(userKey, userVal);
        if (passVal != null) map.put(passKey, passVal);
        return map;
    }

    /** Renders a JAAS login-module stanza from the given options. */
    private static String jaas(String loginModule, Map<String, String> options) {
        StringBuilder sb = new StringBuilder(loginModule).append(" required");
        // The LinkedHashMap keeps insertion order, so options come out in the order they were put.
        options.forEach((key, value) ->
                sb.append(' ').append(key).append("=\"").append(escapeJaas(value)).append('"'));
        return sb.append(';').toString();
    }

    /** Escapes JAAS string values (backslash and double-quote). */
    private static String escapeJaas(String value) {
        // Backslashes are escaped first so the backslashes added for quotes are not doubled; for
        // example, a"b\ becomes a\"b\\.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /** Adds a property only when it has a non-blank value. */
    private static void putIfText(Map<String, Object> config, String key, String value) {
        // hasText is false for null, empty and whitespace-only values, so none of these reach the
        // config.
        if (StringUtils.hasText(value)) {
            config.put(key, value);
        }
    }
}
