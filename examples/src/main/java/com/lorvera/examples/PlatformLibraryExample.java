/*
 * Starts the platform's Spring components against one cluster named by address, prints that
 * cluster's consumer groups as indented JSON, then starts a topic copy and polls it until it
 * leaves RUNNING. After that the application context is closed.
 */
package com.lorvera.examples;

import com.lorvera.platform.cluster.domain.SecurityProtocol;
import com.lorvera.platform.common.config.LorveraKafkaProperties;
import com.lorvera.platform.consumer.service.ConsumerGroupService;
import com.lorvera.platform.kafka.ClusterConnection;
import com.lorvera.platform.kafka.ClusterConnectionProvider;
import com.lorvera.platform.topic.dto.TopicCopyStatus;
import com.lorvera.platform.topic.service.TopicCopyService;

import java.util.List;
import java.util.UUID;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

import tools.jackson.databind.ObjectMapper;

/**
 * The platform library in an application of its own: it hands in a {@link ClusterConnectionProvider}
 * for one cluster, prints the cluster's consumer groups and copies one topic into another.
 *
 * <p>Arguments: bootstrap-servers source-topic target-topic.
 */
@SpringBootApplication(scanBasePackages = "com.lorvera.platform")
@EnableConfigurationProperties(LorveraKafkaProperties.class)
public class PlatformLibraryExample {

    /**
     * Any UUID works here, because the provider bean below gives every id the same bootstrap
     * servers; this value only has to stay the same across the calls.
     */
    private static final UUID CLUSTER = UUID.randomUUID();

    public static void main(String[] args) {
        // Checked before Spring starts, so a short argument list exits with status 2 instead of
        // failing later at get(0), get(1) or get(2).
        if (args.length < 3) {
            System.err.println("Usage: PlatformLibraryExample BOOTSTRAP_SERVERS SOURCE_TOPIC TARGET_TOPIC");
            System.exit(2);
        }
        // run returns only after the command-line runners finish, so closing here ends the process
        // once the copy stops.
        SpringApplication.run(PlatformLibraryExample.class, args).close();
    }

    @Bean
    ClusterConnectionProvider clusterConnectionProvider(ApplicationArguments args) {
        String bootstrapServers = args.getNonOptionArgs().get(0);
        return id -> new ClusterConnection(id, "example", bootstrapServers, SecurityProtocol.PLAINTEXT,
                null, null, null, null, null, null, null, null, null, null, null, null, null);
    }

    @Bean
    CommandLineRunner printGroupsAndCopy(ConsumerGroupService groups, TopicCopyService copies,
                                         ObjectMapper mapper, ApplicationArguments args) {
        return ignored -> {
            // Non-option arguments keep their order: index 1 is the source topic and index 2 the
            // target.
            List<String> topics = args.getNonOptionArgs();
            System.out.println(mapper.writerWithDefaultPrettyPrinter()
                    .writeValueAsString(groups.list(CLUSTER, null, 0, 50)));
            TopicCopyStatus status = copies.start(CLUSTER, topics.get(1), topics.get(2));
            // Re-reads the copy's status by its id every 200 ms; the first state other than
            // RUNNING ends the loop and is printed.
            while ("RUNNING".equals(status.state())) {
                Thread.sleep(200);
                status = copies.get(CLUSTER, status.id());
            }
            System.out.println(mapper.writerWithDefaultPrettyPrinter().writeValueAsString(status));
        };
    }
}
