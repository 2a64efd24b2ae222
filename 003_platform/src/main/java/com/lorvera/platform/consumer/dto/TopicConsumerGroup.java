package com.lorvera.platform.consumer.dto;

/** A consumer group as seen from one topic: its aggregate lag on that topic only. */
public record TopicConsumerGroup(String groupId, String state, int members, int partitions, long lag) {}
