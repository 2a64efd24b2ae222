package com.lorvera.platform.kafka;

import java.util.UUID;

/**
 * Resolves a cluster id into a {@link ClusterConnection} with usable credentials.
 */
public interface ClusterConnectionProvider {

    /**
     * @param clusterId the cluster's identifier
     * @return the connection details
     */
    ClusterConnection getConnection(UUID clusterId);
}
