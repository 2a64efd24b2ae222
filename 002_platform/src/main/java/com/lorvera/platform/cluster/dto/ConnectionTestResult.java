package com.lorvera.platform.cluster.dto;

import java.util.List;

/**
 * Result of a connection test. {@code success=false} carries the failure reason in {@code message}.
 */
public record ConnectionTestResult(
        boolean success,
        String message,
        String kafkaClusterId,
        int brokerCount,
        Integer controllerId,
        List<String> brokers,
        long durationMs
) {

    public static ConnectionTestResult failure(String message, long durationMs) {
        return new ConnectionTestResult(false, message, null, 0, null, List.of(), durationMs);
    }
}
