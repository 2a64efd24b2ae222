/*
 * Checks the agent's on-disk state in a fresh @TempDir for each test. The tests cover the
 * single-agent lock of AgentConfigDir, the cluster registry with sealed secrets, and how it
 * recovers from an unreadable file or a lost key. The anonymous AgentNotices subclass records
 * warning titles instead of logging them, so tests can assert on them. Opening a new
 * LocalSecretCipher and LocalClusterStore over the same directory stands for an agent restart.
 */
package com.lorvera.agent.store;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.lorvera.agent.lifecycle.AgentNotices;
import com.lorvera.agent.lifecycle.AgentStartupException;
import com.lorvera.agent.lifecycle.ExitReason;
import com.lorvera.platform.cluster.domain.SaslMechanism;
import com.lorvera.platform.cluster.domain.SecurityProtocol;
import com.lorvera.platform.common.error.ApiException;
import com.lorvera.platform.common.error.ErrorCode;
import com.lorvera.platform.common.error.NotFoundException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tools.jackson.databind.json.JsonMapper;

class LocalClusterStoreTest {

    private final JsonMapper mapper = JsonMapper.builder().build();
    private final List<String> notices = new ArrayList<>();
    private final AgentNotices recording = new AgentNotices() {
        @Override
        public void warn(String title, String text) {
            notices.add(title);
        }
    };

    @TempDir
    Path dir;

    @Test
    void aSecondAgentOnTheSameStateDirectoryIsRefused() {
        // The first instance holds the lock until release in the finally block, so the second
        // attempt meets a live lock.
        AgentConfigDir first = new AgentConfigDir(dir.toString());
        try {
            assertThatThrownBy(() -> new AgentConfigDir(dir.toString()))
                    .isInstanceOfSatisfying(AgentStartupException.class,
                            e -> assertThat(e.reason()).isEqualTo(ExitReason.ALREADY_RUNNING))
                    .hasMessageContaining("already running");
        } finally {
            first.release();
        }
    }

    @Test
    void savesSealedSecretsAndHandsThePlaintextBackAfterARestart() throws Exception {
        LocalClusterStore store = store(new LocalSecretCipher(dir));
        UUID id = UUID.randomUUID();
        // Only the password goes through store.seal; every other field is stored as given.
        store.save(cluster(store, id, "s3cret-password"));

        // The registry file must name the cluster but must not contain the plaintext password.
        assertThat(Files.readString(store.location())).contains(id.toString()).doesNotContain("s3cret-password");
        // A new cipher and store over the same directory must read the key back from disk and
        // unseal the password.
        LocalClusterProvider reloaded = new LocalClusterProvider(store(new LocalSecretCipher(dir)));
        assertThat(reloaded.getConnection(id).saslPassword()).isEqualTo("s3cret-password");
        // An id that was never saved gives NotFoundException.
        assertThatThrownBy(() -> reloaded.getConnection(UUID.randomUUID())).isInstanceOf(NotFoundException.class);
    }

    @Test
    void aDamagedRegistryIsMovedAsideAndTheStoreStartsEmpty() throws Exception {
        // The registry is damaged before any store opens the directory.
        Files.writeString(dir.resolve("clusters.json"), "{ not json");

        LocalClusterStore store = store(new LocalSecretCipher(dir));

        assertThat(store.list()).isEmpty();
        // Exactly one notice is raised, identified by its title.
        assertThat(notices).containsExactly("Your saved clusters couldn't be read");
        try (var files = Files.list(dir)) {
            // The damaged file is kept under a name that starts with "clusters.json.unreadable-".
            assertThat(files.map(p -> p.getFileName().toString())).anyMatch(n -> n.startsWith("clusters.json.unreadable-"));
        }
    }

    @Test
    void secretsSealedUnderAnotherKeyAreAConflict() throws Exception {
        LocalClusterStore store = store(new LocalSecretCipher(dir));
        UUID id = UUID.randomUUID();
        store.save(cluster(store, id, "pw"));
        // Deleting the key file means the reopened cipher cannot open the password sealed earlier.
        Files.delete(dir.resolve("secret.key"));

        LocalClusterStore reopened = store(new LocalSecretCipher(dir));

        // Reading the entry still works; turning it into a connection is a CONFLICT that asks for
        // the credentials again.
        assertThatThrownBy(() -> reopened.toConnection(reopened.get(id)))
                .isInstanceOfSatisfying(ApiException.class,
                        e -> assertThat(e.errorCode()).isEqualTo(ErrorCode.CONFLICT))
                .hasMessageContaining("enter its credentials again");
    }

    private LocalClusterStore store(LocalSecretCipher cipher) {
        return new LocalClusterStore(mapper, cipher, dir, recording);
    }

    private static StoredCluster cluster(LocalClusterStore store, UUID id, String password) {
        // Most of the optional positional fields are null; the timestamps are set to now.
        return new StoredCluster(id, "prod", null, null, "localhost:9092", SecurityProtocol.SASL_PLAINTEXT,
                SaslMechanism.PLAIN, "alice", store.seal(password), null, null, null, null, null, null, null,
                null, null, null, Instant.now(), Instant.now());
    }
}
