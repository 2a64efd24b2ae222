package com.lorvera.platform.cluster.domain;

/**
 * Supported Kafka security protocols.
 * <p>
 * Authentication (SASL vs PLAINTEXT) is independent of transport encryption (SSL vs PLAINTEXT).
 */
public enum SecurityProtocol {
    PLAINTEXT,
    SSL,
    SASL_PLAINTEXT,
    SASL_SSL;

    /** True when a SASL mechanism must be configured (authenticating variants). */
    public boolean usesSasl() {
        return this == SASL_PLAINTEXT || this == SASL_SSL;
    }

    /** True when TLS must be configured (encrypting variants). */
    public boolean usesSsl() {
        return this == SSL || this == SASL_SSL;
    }
}
