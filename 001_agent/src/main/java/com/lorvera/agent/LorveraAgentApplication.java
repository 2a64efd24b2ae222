/*
 * Starts the Spring application and turns a start-up failure into a plain exit. If an
 * AgentStartupException appears anywhere in the cause chain, its message goes to standard error
 * and the process exits with that reason's code. Any other failure is rethrown unchanged.
 */
package com.lorvera.agent;

import com.lorvera.agent.lifecycle.AgentStartupException;
import com.lorvera.platform.common.config.LorveraKafkaProperties;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;

/** Starts the Lorvera agent: the agent's own parts and the platform's Kafka services. */
@SpringBootApplication(scanBasePackages = "com.lorvera")
@EnableConfigurationProperties(LorveraKafkaProperties.class)
public class LorveraAgentApplication {

    public static void main(String[] args) {
        try {
            SpringApplication.run(LorveraAgentApplication.class, args);
        } catch (RuntimeException e) {
            // Spring wraps exceptions thrown while it builds beans, so the startup exception can
            // sit several causes deep; for example, a STATE_UNUSABLE failure nested twice still
            // exits with code 2.
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof AgentStartupException startup) {
                    System.err.println(startup.getMessage());
                    System.exit(startup.reason().exitCode());
                }
            }
            // Reached only when no AgentStartupException is in the chain.
            throw e;
        }
    }
}
