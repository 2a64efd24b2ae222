package com.lorvera.agent.store;

import com.lorvera.platform.cluster.domain.SaslMechanism;
import com.lorvera.platform.cluster.domain.SecurityProtocol;

import java.time.Instant;
import java.util.UUID;

/**
 * Local persisted cluster record.
 *
 * <p>Every {@code *Enc} field always carries ciphertext sealed with
 * {@link LocalSecretCipher}. Plaintext is never written to disk.
 */
public record StoredCluster(
        UUID id,
        String name,
        String description,
        String color,
        String bootstrapServers,
        SecurityProtocol securityProtocol,
        SaslMechanism saslMechanism,
        String saslUsername,
        String saslPasswordEnc,
        String oauthTokenEndpoint,
        String oauthClientId,
        String oauthClientSecretEnc,
        String oauthScope,
        String sslTruststoreLocation,
        String sslTruststorePasswordEnc,
        String sslKeystoreLocation,
        String sslKeystorePasswordEnc,
        String sslKeyPasswordEnc,
        String jmxUrl,
        Instant createdAt,
        Instant updatedAt) {}
