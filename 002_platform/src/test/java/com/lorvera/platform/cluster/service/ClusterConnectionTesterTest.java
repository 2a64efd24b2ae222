/*
 * Checks the cluster connection tester against the shared broker in two cases. A bootstrap address
 * with nothing listening must give a failed result with a message. A SASL/PLAIN connection to the
 * broker's SASL listener must succeed only with the configured password.
 */
package com.lorvera.platform.cluster.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.lorvera.platform.cluster.domain.SecurityProtocol;
import com.lorvera.platform.testing.PlatformTestConfig;
import com.lorvera.platform.testing.SharedKafka;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

@SpringJUnitConfig(PlatformTestConfig.class)
class ClusterConnectionTesterTest {

    @Autowired
    ClusterConnectionTester tester;

    @Test
    void noBrokerAtTheAddressIsAFailedTest() {
        // Port 1 on localhost is assumed to have no broker, so the tester has to report failure in
        // its result rather than throw.
        var result = tester.test(SharedKafka.connection(UUID.randomUUID(), "localhost:1",
                SecurityProtocol.PLAINTEXT, null, null));

        assertThat(result.success()).isFalse();
        assertThat(result.message()).isNotBlank();
    }

    @Test
    void saslPlainConnectsOnlyWithTheRightPassword() {
        var right = tester.test(SharedKafka.saslConnection(SharedKafka.SASL_PASSWORD));
        var wrong = tester.test(SharedKafka.saslConnection("wrong"));

        // Passing the tester's message to as() puts it in the assertion failure, so a refused
        // connection shows why.
        assertThat(right.success()).as(right.message()).isTrue();
        assertThat(right.brokerCount()).isEqualTo(1);
        assertThat(wrong.success()).isFalse();
        // A wrong password is expected to fail with a message that mentions authentication.
        assertThat(wrong.message()).containsIgnoringCase("authentication");
    }
}
