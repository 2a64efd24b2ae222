package com.lorvera.agent.lifecycle;

/** Why the agent ended at start-up, with the process exit code it ends with. */
public enum ExitReason {
    /** The state directory can't be created, locked or read. */
    STATE_UNUSABLE(2),
    /** Another agent holds the state directory's lock. */
    ALREADY_RUNNING(3);

    private final int exitCode;

    ExitReason(int exitCode) {
        this.exitCode = exitCode;
    }

    public int exitCode() {
        return exitCode;
    }
}
