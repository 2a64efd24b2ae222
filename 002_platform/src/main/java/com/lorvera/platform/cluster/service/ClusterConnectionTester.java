/*
 * Checks whether a cluster connection works by opening a short-lived admin client, describing the
 * cluster and turning the answer into a `ConnectionTestResult`. The client is built by
 * `KafkaClientFactory` and closed when the test ends. One timeout, read from the admin-client
 * request timeout, bounds both the describe call and each wait on its results. Any exception
 * becomes a failure result carrying the deepest cause's message and the time spent.
 */
package com.lorvera.platform.cluster.service;

import com.lorvera.platform.cluster.dto.ConnectionTestResult;
import com.lorvera.platform.common.config.LorveraKafkaProperties;
import com.lorvera.platform.kafka.ClusterConnection;
import com.lorvera.platform.kafka.KafkaClientFactory;
import com.lorvera.platform.kafka.KafkaSupport;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.DescribeClusterOptions;
import org.apache.kafka.clients.admin.DescribeClusterResult;
import org.apache.kafka.common.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Verifies cluster connectivity by describing the cluster over the live metadata path.
 */
@Component
public class ClusterConnectionTester {

    private static final Logger log = LoggerFactory.getLogger(ClusterConnectionTester.class);

    private final KafkaClientFactory clientFactory;
    private final long timeoutMs;

    public ClusterConnectionTester(KafkaClientFactory clientFactory, LorveraKafkaProperties properties) {
        this.clientFactory = clientFactory;
        // The timeout is read once, at construction, and reused for every test.
        this.timeoutMs = properties.adminClient().requestTimeout().toMillis();
    }

    /** Builds a short-lived client for the given connection and returns a success/failure result. */
    public ConnectionTestResult test(ClusterConnection connection) {
        long start = System.currentTimeMillis();
        // Try-with-resources closes the admin client on both the success and the failure path.
        try (Admin admin = clientFactory.createAdminClient(connection)) {
            DescribeClusterResult result = admin.describeCluster(
                    new DescribeClusterOptions().timeoutMs((int) timeoutMs));
            // Each `get` waits up to `timeoutMs` on its own, so the total wait can exceed a single
            // timeout.
            String kafkaClusterId = result.clusterId().get(timeoutMs, TimeUnit.MILLISECONDS);
            Collection<Node> nodes = result.nodes().get(timeoutMs, TimeUnit.MILLISECONDS);
            Integer controllerId = KafkaSupport.activeControllerId(admin);
            // Elapsed time is taken before the broker list is formatted, so it covers only the
            // Kafka calls.
            long elapsed = System.currentTimeMillis() - start;
            // Entries look like "1 host:9092" and are sorted as strings, so "10 ..." comes before
            // "2 ...".
            List<String> brokers = nodes.stream()
                    .map(n -> n.id() + " " + n.host() + ":" + n.port())
                    .sorted()
                    .toList();
            return new ConnectionTestResult(true,
                    "Connected to %d broker(s)".formatted(nodes.size()),
                    kafkaClusterId, nodes.size(), controllerId, brokers, elapsed);
        } catch (Exception e) {
            // Time is still measured on failure, so the result shows how long it took to fail, for
            // example a full timeout.
            long elapsed = System.currentTimeMillis() - start;
            // The same root-cause text is logged and returned.
            log.warn("Connection test to '{}' failed: {}", connection.name(), rootMessage(e));
            return ConnectionTestResult.failure(rootMessage(e), elapsed);
        }
    }

    private static String rootMessage(Throwable t) {
        Throwable cause = t;
        // Walks to the innermost cause and stops if a throwable reports itself as its own cause.
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        String m = cause.getMessage();
        // Falls back to the class name when the root cause has no message, for example
        // "TimeoutException".
        return m != null ? m : cause.getClass().getSimpleName();
    }
}
