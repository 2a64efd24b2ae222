package com.lorvera.platform.common.config;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;

/** Tunables for the Kafka integration. */
@ConfigurationProperties("lorvera.kafka")
public record LorveraKafkaProperties(AdminClient adminClient, Consumer consumer, Dashboard dashboard) {

    /** AdminClient cache + client tuning. */
    public record AdminClient(
            Duration cacheTtl,
            Duration requestTimeout) {}

    /** Default ad-hoc console consumer tuning. */
    public record Consumer(
            int maxPollRecords,
            Duration pollTimeout) {}

    /** Cluster dashboard tuning. */
    public record Dashboard(
            int maxConsumerGroups) {}
}
