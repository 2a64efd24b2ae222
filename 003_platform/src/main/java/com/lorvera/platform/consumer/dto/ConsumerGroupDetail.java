package com.lorvera.platform.consumer.dto;

import java.util.List;

/** Full coordinator-side view of one consumer group, with per-partition offsets and lag. */
public record ConsumerGroupDetail(
        String groupId,
        String state,
        String type,
        String partitionAssignor,
        Integer coordinator,
        /** True for groups managed via the simple consumer API (e.g. manual assignment). */
        boolean simple,
        /** Sum of the lag over all partitions with a committed offset. */
        long totalLag,
        List<GroupMember> members,
        List<GroupPartitionOffset> partitions) {}
