package com.lorvera.platform.kafka;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.github.benmanes.caffeine.cache.RemovalCause;
import com.lorvera.platform.common.config.LorveraKafkaProperties;

import java.time.Duration;
import java.util.UUID;
import java.util.function.Function;

import org.apache.kafka.clients.admin.Admin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Caches one {@link Admin} client per cluster, keyed by cluster id, with a configurable
 * idle TTL.
 *
 * <p>A cached client is closed either when it goes unused for the TTL or when the owning
 * cluster is explicitly {@link #invalidate}d. The removal listener closes the underlying
 * client so no sockets leak.
 */
@Component
public class AdminClientManager implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(AdminClientManager.class);

    private final LoadingCache<UUID, Admin> cache;

    public AdminClientManager(KafkaClientFactory clientFactory,
                              ClusterConnectionProvider connectionProvider,
                              LorveraKafkaProperties properties) {
        Duration ttl = properties.adminClient().cacheTtl();
        this.cache = Caffeine.newBuilder()
                .expireAfterAccess(ttl)
                .removalListener((UUID key, Admin value, RemovalCause cause) -> {
                    if (value != null) {
                        log.debug("Closing cached AdminClient for cluster {} (cause: {})", key, cause);
                        value.close(Duration.ofSeconds(2));
                    }
                })
                .build(clusterId -> clientFactory.createAdminClient(connectionProvider.getConnection(clusterId)));
    }

    /** Runs an operation against the cluster's cached AdminClient. */
    public <T> T execute(UUID clusterId, Function<Admin, T> operation) {
        return operation.apply(cache.get(clusterId));
    }

    /** Evicts and closes the cached client for a cluster. */
    public void invalidate(UUID clusterId) {
        cache.invalidate(clusterId);
    }

    @Override
    public void close() {
        cache.invalidateAll();
        cache.cleanUp();
    }
}
