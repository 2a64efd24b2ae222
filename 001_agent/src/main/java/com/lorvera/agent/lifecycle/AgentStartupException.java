package com.lorvera.agent.lifecycle;

/** The agent can't start; the message tells the user what to do. */
public class AgentStartupException extends RuntimeException {

    private final ExitReason reason;

    public AgentStartupException(ExitReason reason, String message) {
        super(message);
        this.reason = reason;
    }

    public AgentStartupException(ExitReason reason, String message, Throwable cause) {
        super(message, cause);
        this.reason = reason;
    }

    public ExitReason reason() {
        return reason;
    }
}
