package com.lorvera.agent.store;

import com.lorvera.agent.lifecycle.AgentStartupException;
import com.lorvera.agent.lifecycle.ExitReason;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The agent's own state directory. It holds Lorvera's own local data, such as the encrypted
 * cluster registry.
 */
@Component
public class AgentConfigDir {

    private static final Logger log = LoggerFactory.getLogger(AgentConfigDir.class);

    /**
     * The agent holds an exclusive lock on this file for its lifetime, so a second agent
     * can't use the same state directory at the same time.
     */
    private static final String LOCK_FILE = "agent.lock";

    private final Path path;
    private final FileChannel lockChannel;
    private final FileLock lock;

    public AgentConfigDir(@Value("${lorvera.config-dir:}") String configured) {
        this.path = LocalPaths.prepare(configured);

        Path lockFile = path.resolve(LOCK_FILE);
        try {
            lockChannel = FileChannel.open(lockFile, StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE);
        } catch (IOException e) {
            throw new AgentStartupException(ExitReason.STATE_UNUSABLE,
                    "Lorvera can't create " + lockFile + " (" + e.getMessage() + ").", e);
        }
        FileLock acquired;
        try {
            acquired = lockChannel.tryLock();
        } catch (OverlappingFileLockException stillHeldInThisJvm) {
            // Already held within this JVM: treat it as held by another agent.
            acquired = null;
        } catch (IOException e) {
            closeQuietly();
            throw new AgentStartupException(ExitReason.STATE_UNUSABLE,
                    "Lorvera can't lock " + lockFile + " (" + e.getMessage() + ").", e);
        }
        if (acquired == null) {
            closeQuietly();
            throw new AgentStartupException(ExitReason.ALREADY_RUNNING,
                    "Lorvera is already running. Another Lorvera agent is using " + path
                            + ". Close the other Lorvera window and try again.");
        }
        this.lock = acquired;
        log.info("Agent state directory: {}", path);
    }

    @PreDestroy
    void release() {
        try {
            lock.release();
        } catch (IOException ignored) {
            // closing the channel below releases it as well
        }
        closeQuietly();
    }

    private void closeQuietly() {
        try {
            lockChannel.close();
        } catch (IOException ignored) {
            // nothing to do about it
        }
    }

    public Path path() {
        return path;
    }
}
