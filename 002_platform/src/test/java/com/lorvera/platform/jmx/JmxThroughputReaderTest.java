/*
 * Starts a JMX connector server in this JVM over an RMI registry on a free loopback port, exposing
 * the platform MBean server. It checks that the reader gets a non-negative bytes-in rate from it.
 * It then checks that a blank endpoint and an endpoint with nothing listening both give null.
 */
package com.lorvera.platform.jmx;

import static org.assertj.core.api.Assertions.assertThat;

import com.lorvera.platform.testing.SharedKafka;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.Map;

import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

import org.junit.jupiter.api.Test;

class JmxThroughputReaderTest {

    private final JmxThroughputReader reader = new JmxThroughputReader();

    @Test
    void readsTheBrokerRatesOverJmxAndNothingWithoutAnEndpoint() throws Exception {
        // Starting the shared broker first registers its metrics in this JVM's platform MBean
        // server before the reader queries it.
        SharedKafka.broker();
        int port;
        // Opening and closing a socket on port 0 borrows a free port number for the registry;
        // another process could take the port in between.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The registry and the connector's RMI server sockets both bind to the loopback address
        // only.
        RMIServerSocketFactory loopback = p -> new ServerSocket(p, 0, InetAddress.getLoopbackAddress());
        LocateRegistry.createRegistry(port, null, loopback);
        JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(
                new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi"),
                Map.of(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback),
                ManagementFactory.getPlatformMBeanServer());
        server.start();
        try {
            var throughput = reader.read("localhost:" + port);

            assertThat(throughput).isNotNull();
            assertThat(throughput.bytesInPerSec()).isNotNegative();
        } finally {
            // Stopping in finally frees the connector even when an assertion above fails.
            server.stop();
        }
        assertThat(reader.read(" ")).isNull();
        assertThat(reader.read("localhost:1")).isNull();
    }
}
