package com.lorvera.platform.consumer.dto;

import java.util.List;

/** Groups with offsets on the topic. Lag is per-topic, not the group total. */
public record TopicConsumers(List<TopicConsumerGroup> groups, boolean truncated) {}
