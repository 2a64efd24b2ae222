package com.lorvera.agent.store;

import com.lorvera.agent.lifecycle.AgentStartupException;
import com.lorvera.agent.lifecycle.ExitReason;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;

/** Where the agent keeps its state, and keeping it private to the user. */
public final class LocalPaths {

    /** The state directory under the user's home when {@code lorvera.config-dir} is blank. */
    static final String DEFAULT_DIR = ".lorvera";

    private LocalPaths() {}

    /** Resolves and creates the state directory, readable by its owner only. */
    public static Path prepare(String configured) {
        Path dir = configured == null || configured.isBlank()
                ? Path.of(System.getProperty("user.home"), DEFAULT_DIR)
                : Path.of(configured.trim());
        try {
            Files.createDirectories(dir);
            restrictToOwner(dir, true);
        } catch (IOException | RuntimeException e) {
            throw new AgentStartupException(ExitReason.STATE_UNUSABLE,
                    "Lorvera can't use its state directory " + dir + " (" + e.getMessage()
                            + "). Set lorvera.config-dir to a folder you can write to.", e);
        }
        return dir.toAbsolutePath();
    }

    /** Gives only the owner access to {@code path}; does nothing where the file system has no POSIX permissions. */
    public static void restrictToOwner(Path path, boolean directory) throws IOException {
        if (!Files.getFileStore(path).supportsFileAttributeView(PosixFileAttributeView.class)) {
            return;
        }
        Files.setPosixFilePermissions(path, PosixFilePermissions.fromString(directory ? "rwx------" : "rw-------"));
    }
}
