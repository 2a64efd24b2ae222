/*
 * Runs one real Kafka process as both broker and KRaft controller on localhost. It first formats
 * new storage in a fresh temporary folder and opens loopback-only JMX.
 */
package com.lorvera.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.Map;
import java.util.Properties;

import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

import kafka.Kafka;
import kafka.tools.StorageTool;

import org.apache.kafka.common.Uuid;

/**
 * Stand-in for a Kafka cluster on local runs: starts the real Apache Kafka broker (kafka_2.13) as a
 * single KRaft node on localhost:9092, its data in a new temporary folder, with remote JMX on
 * localhost:9999 so that the dashboard can read its throughput.
 *
 * <p>Arguments (all optional): the Kafka port (9092) and the JMX port (9999).
 */
public final class LocalKafkaBroker {

    private LocalKafkaBroker() {}

    public static void main(String[] args) throws Exception {
        int kafkaPort = args.length > 0 ? Integer.parseInt(args[0]) : 9092;
        int jmxPort = args.length > 1 ? Integer.parseInt(args[1]) : 9999;
        Path dir = Files.createTempDirectory("lorvera-kafka-");
        Path config = writeConfig(dir, kafkaPort);

        int formatted = StorageTool.execute(new String[] {
                "format", "-t", Uuid.randomUuid().toString(), "-c", config.toString()}, System.out);
        if (formatted != 0) {
            throw new IllegalStateException("Formatting the broker's storage in " + dir + " failed");
        }

        RMIServerSocketFactory loopback = port -> new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
        LocateRegistry.createRegistry(jmxPort, null, loopback);
        JMXConnectorServerFactory.newJMXConnectorServer(
                new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + jmxPort + "/jmxrmi"),
                Map.of(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback),
                ManagementFactory.getPlatformMBeanServer()).start();

        System.out.printf("Kafka on localhost:%d, JMX on localhost:%d, data in %s%n", kafkaPort, jmxPort, dir);
        Kafka.main(new String[] {config.toString()});
    }

    private static Path writeConfig(Path dir, int kafkaPort) throws IOException {
        int controllerPort = kafkaPort + 1;
        Properties p = new Properties();
        p.setProperty("process.roles", "broker,controller");
        p.setProperty("node.id", "1");
        p.setProperty("controller.quorum.voters", "1@localhost:" + controllerPort);
        p.setProperty("listeners", "PLAINTEXT://localhost:" + kafkaPort + ",CONTROLLER://localhost:" + controllerPort);
        p.setProperty("advertised.listeners", "PLAINTEXT://localhost:" + kafkaPort);
        p.setProperty("controller.listener.names", "CONTROLLER");
        p.setProperty("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT");
        p.setProperty("log.dirs", dir.resolve("data").toString());
        // Set to 1 because there is a single node; Kafka's default of 3 cannot be met by one
        // broker.
        p.setProperty("offsets.topic.replication.factor", "1");
        p.setProperty("transaction.state.log.replication.factor", "1");
        p.setProperty("transaction.state.log.min.isr", "1");
        p.setProperty("share.coordinator.state.topic.replication.factor", "1");
        p.setProperty("share.coordinator.state.topic.min.isr", "1");
        // Zero drops Kafka's default three-second wait before a new group's first rebalance.
        p.setProperty("group.initial.rebalance.delay.ms", "0");
        Path file = dir.resolve("server.properties");
        try (OutputStream out = Files.newOutputStream(file)) {
            p.store(out, "Lorvera local broker");
        }
        return file;
    }
}
