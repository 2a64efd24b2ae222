package com.lorvera.agent.store;

import com.lorvera.agent.lifecycle.AgentNotices;
import com.lorvera.platform.common.error.ApiException;
import com.lorvera.platform.common.error.ErrorCode;
import com.lorvera.platform.common.error.NotFoundException;
import com.lorvera.platform.kafka.ClusterConnection;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import tools.jackson.databind.ObjectMapper;

/**
 * The local cluster registry: a single JSON file in the agent's state directory. Secrets are
 * sealed with {@link LocalSecretCipher} before they touch the disk; in memory a
 * {@link StoredCluster} always carries ciphertext.
 *
 * <p>Concurrency: every mutation holds a write lock, every read a read lock, and listing
 * returns a snapshot list — callers iterate without holding anything. Persistence is
 * write-to-temp + atomic move, and a persist failure is surfaced to the caller with the change
 * undone in memory. A file that
 * fails to read is moved aside (<code>.unreadable-&lt;epoch&gt;</code>) rather than silently
 * overwritten.
 */
@Component
public class LocalClusterStore {

    private static final Logger log = LoggerFactory.getLogger(LocalClusterStore.class);
    private static final String FILE_NAME = "clusters.json";
    private static final int FORMAT_VERSION = 1;

    private final ObjectMapper mapper;
    private final LocalSecretCipher cipher;
    private final AgentNotices notices;
    private final Path file;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final Map<UUID, StoredCluster> clusters = new LinkedHashMap<>();

    @Autowired
    public LocalClusterStore(ObjectMapper mapper, LocalSecretCipher cipher,
                             AgentConfigDir configDir, AgentNotices notices) {
        this(mapper, cipher, configDir.path(), notices);
    }

    /** Direct construction with an explicit state directory. */
    LocalClusterStore(ObjectMapper mapper, LocalSecretCipher cipher, Path configDir,
                      AgentNotices notices) {
        this.mapper = mapper;
        this.cipher = cipher;
        this.notices = notices;
        this.file = configDir.resolve(FILE_NAME);
        load();
    }

    public Path location() {
        return file;
    }

    public List<StoredCluster> list() {
        lock.readLock().lock();
        try {
            // toList() copies the values, so callers iterate a snapshot after the read lock is
            // released. The name sort ignores case.
            return clusters.values().stream()
                    .sorted(Comparator.comparing(StoredCluster::name, String.CASE_INSENSITIVE_ORDER))
                    .toList();
        } finally {
            lock.readLock().unlock();
        }
    }

    public Optional<StoredCluster> find(UUID id) {
        lock.readLock().lock();
        try {
            return Optional.ofNullable(clusters.get(id));
        } finally {
            lock.readLock().unlock();
        }
    }

    public StoredCluster get(UUID id) {
        return find(id).orElseThrow(() -> NotFoundException.of("Cluster", id));
    }

    /** Stores (creates or replaces) a record whose secrets are already sealed. */
    public StoredCluster save(StoredCluster cluster) {
        lock.writeLock().lock();
        try {
            // The displaced record is kept so a failed persist can restore exactly what was there
            // before; an id that was new is removed again instead.
            StoredCluster previous = clusters.put(cluster.id(), cluster);
            try {
                // The write lock is held through the disk write, so readers never see a change
                // that has not reached the file.
                persist();
            } catch (ApiException e) {
                if (previous == null) {
                    clusters.remove(cluster.id());
                } else {
                    clusters.put(cluster.id(), previous);
                }
                throw e;
            }
            return cluster;
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void delete(UUID id) {
        lock.writeLock().lock();
        try {
            StoredCluster removed = clusters.remove(id);
            // An unknown id fails before any disk write.
            if (removed == null) {
                throw NotFoundException.of("Cluster", id);
            }
            try {
                persist();
            } catch (ApiException e) {
                // Putting the record back moves it to the end of the insertion order. This only
                // affects the order in the file, since list() sorts by name.
                clusters.put(id, removed);
                throw e;
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    public String seal(String plaintext) {
        return cipher.encrypt(plaintext);
    }

    /**
     * Builds the connection profile, decrypting secrets in memory only.
     *
     * <p>A record that can't be decrypted with the current local key is reported as
     * {@link ApiException} CONFLICT rather than an internal error; the remedy is re-entering
     * the secrets.
     */
    public ClusterConnection toConnection(StoredCluster c) {
        try {
            return decrypted(c);
        } catch (IllegalStateException e) {
            throw new ApiException(ErrorCode.CONFLICT,
                    ("Lorvera can't decrypt the saved credentials for cluster '%s' because its "
                            + "encryption key has changed. Edit the cluster and enter its "
                            + "credentials again.").formatted(c.name()), e);
        }
    }

    private ClusterConnection decrypted(StoredCluster c) {
        return new ClusterConnection(
                c.id(),
                c.name(),
                c.bootstrapServers(),
                c.securityProtocol(),
                c.saslMechanism(),
                c.saslUsername(),
                cipher.decrypt(c.saslPasswordEnc()),
                c.oauthTokenEndpoint(),
                c.oauthClientId(),
                cipher.decrypt(c.oauthClientSecretEnc()),
                c.oauthScope(),
                c.sslTruststoreLocation(),
                cipher.decrypt(c.sslTruststorePasswordEnc()),
                c.sslKeystoreLocation(),
                cipher.decrypt(c.sslKeystorePasswordEnc()),
                cipher.decrypt(c.sslKeyPasswordEnc()),
                c.jmxUrl());
    }

    /**
     * This runs only from the constructor, before the store is reachable by other threads, so it
     * takes no lock.
     */
    private void load() {
        if (!Files.exists(file)) {
            log.info("No cluster registry yet; starting empty ({})", file);
            return;
        }
        try {
            String json = Files.readString(file, StandardCharsets.UTF_8);
            Registry registry = mapper.readValue(json, Registry.class);
            // A file without a clusters array loads as an empty registry.
            List<StoredCluster> loaded = registry.clusters() == null ? List.of() : registry.clusters();
            for (StoredCluster cluster : loaded) {
                // If an id appears twice, the later record wins but keeps the first one's
                // position.
                clusters.put(cluster.id(), cluster);
            }
            log.info("Loaded {} cluster(s) from {}", clusters.size(), file);
        } catch (Exception e) {
            // Never overwrite a file we couldn't read: move it aside for inspection and start
            // empty. Worst case the user re-enters their clusters.
            clusters.clear();
            // The name has the form clusters.json.unreadable-<epoch millis>, so repeated failures
            // don't collide.
            Path aside = file.resolveSibling(FILE_NAME + ".unreadable-" + Instant.now().toEpochMilli());
            try {
                // If this move fails, the original read error is the cause of the thrown
                // exception.
                Files.move(file, aside);
            } catch (IOException moveFailed) {
                // Couldn't read it AND can't move it aside: the very next save() would
                // overwrite this file with an empty registry. Refuse to start instead of
                // erasing the only copy.
                throw new IllegalStateException("Could not read the cluster registry at " + file
                        + ", or move it aside. Move it yourself to start fresh.", e);
            }
            log.error("Could not read the cluster registry at {}; moved it to {} and started empty",
                    file, aside, e);
            notices.warn("Your saved clusters couldn't be read",
                    "The cluster list was damaged, so Lorvera started with an empty one. The original "
                            + "file is kept at " + aside + ".");
        }
    }

    private void persist() {
        // A single fixed temp name is enough because the write lock serialises every persist in
        // this store.
        Path temp = file.resolveSibling(FILE_NAME + ".tmp");
        try {
            // The values are copied into a new list, so serialisation never iterates the live map.
            String json = mapper.writerWithDefaultPrettyPrinter()
                    .writeValueAsString(new Registry(FORMAT_VERSION, new ArrayList<>(clusters.values())));
            Files.writeString(temp, json, StandardCharsets.UTF_8);
            // Permissions are narrowed before the move, so the final name never holds content with
            // wider access.
            LocalPaths.restrictToOwner(temp, false);
            try {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicUnsupported) {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
            // Permissions are applied again after the move, because the replace may not keep the
            // temp file's permissions.
            LocalPaths.restrictToOwner(file, false);
        } catch (Exception e) {
            throw ApiException.internal("Lorvera couldn't save the cluster list to " + file
                    + ": " + e.getMessage(), e);
        } finally {
            try {
                // After a successful move there is nothing left to delete. After a failure, this
                // removes a partial temp file.
                Files.deleteIfExists(temp);
            } catch (IOException ignored) {
                // best-effort cleanup
            }
        }
    }

    record Registry(int version, List<StoredCluster> clusters) {}

    public static Instant now() {
        return Instant.now();
    }
}
