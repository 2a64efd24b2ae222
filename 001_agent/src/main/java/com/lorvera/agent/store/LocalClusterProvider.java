/*
 * Serves the platform's lookups of a cluster by id from the agent's LocalClusterStore: get loads
 * the stored record, and toConnection turns it into the ClusterConnection that admin clients and
 * services use.
 */
package com.lorvera.agent.store;

import com.lorvera.platform.kafka.ClusterConnection;
import com.lorvera.platform.kafka.ClusterConnectionProvider;

import java.util.UUID;

import org.springframework.stereotype.Component;

/** Resolves the platform's cluster ids through the agent's local registry. */
@Component
public class LocalClusterProvider implements ClusterConnectionProvider {

    private final LocalClusterStore store;

    public LocalClusterProvider(LocalClusterStore store) {
        this.store = store;
    }

    @Override
    public ClusterConnection getConnection(UUID clusterId) {
        return store.toConnection(store.get(clusterId));
    }
}
