package com.lorvera.platform.kafka;

import com.lorvera.platform.cluster.domain.SaslMechanism;
import com.lorvera.platform.cluster.domain.SecurityProtocol;

import java.util.UUID;

/**
 * Ready-to-use connection details, with plaintext credentials, for a single cluster.
 */
public record ClusterConnection(
        UUID id,
        String name,
        String bootstrapServers,
        SecurityProtocol securityProtocol,
        SaslMechanism saslMechanism,
        String saslUsername,
        String saslPassword,
        String oauthTokenEndpoint,
        String oauthClientId,
        String oauthClientSecret,
        String oauthScope,
        String sslTruststoreLocation,
        String sslTruststorePassword,
        String sslKeystoreLocation,
        String sslKeystorePassword,
        String sslKeyPassword,
        String jmxUrl) {}
