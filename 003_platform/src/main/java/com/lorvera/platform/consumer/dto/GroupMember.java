package com.lorvera.platform.consumer.dto;

import java.util.List;

/** One member of a consumer group and the partitions currently assigned to it. */
public record GroupMember(
        String memberId,
        String groupInstanceId,
        String clientId,
        String host,
        List<TopicPartitionRef> assignment) {}
