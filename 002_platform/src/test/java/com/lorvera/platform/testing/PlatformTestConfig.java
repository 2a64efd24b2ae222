/*
 * Spring test context that component-scans the platform packages and binds its Kafka properties
 * from a test property file. It replaces the connection provider with SharedKafka::connection, so
 * every cluster id leads to the embedded broker over plaintext.
 */
package com.lorvera.platform.testing;

import com.lorvera.platform.common.config.LorveraKafkaProperties;
import com.lorvera.platform.kafka.ClusterConnectionProvider;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.PropertySource;

/** The platform's services as an application builds them, with every cluster id resolving to the shared broker. */
@TestConfiguration(proxyBeanMethods = false)
@ComponentScan("com.lorvera.platform")
@EnableConfigurationProperties(LorveraKafkaProperties.class)
@PropertySource("classpath:lorvera-test.properties")
public class PlatformTestConfig {

    @Bean
    ClusterConnectionProvider clusterConnectionProvider() {
        return SharedKafka::connection;
    }
}
