package com.lorvera.platform.consumer.dto;

/** One row of the consumer groups list. */
public record ConsumerGroupSummary(String groupId, String state, String type, int members, int topics, long lag) {}
