package com.lorvera.platform.consumer.dto;

/** A partition as referenced from a group's assignment or its offsets. */
public record TopicPartitionRef(String topic, int partition) {}
