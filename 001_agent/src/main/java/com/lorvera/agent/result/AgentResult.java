package com.lorvera.agent.result;

/**
 * The single envelope for the outcome of an operation the Agent executes: either a success
 * carrying {@code data} or a failure carrying an {@code error} message.
 */
public record AgentResult(
        String requestId,
        String op,
        boolean ok,
        Object data,
        String error) {

    public static AgentResult success(String requestId, String op, Object data) {
        return new AgentResult(requestId, op, true, data, null);
    }

    public static AgentResult failure(String requestId, String op, String error) {
        return new AgentResult(requestId, op, false, null, error);
    }
}
