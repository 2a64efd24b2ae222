package com.lorvera.platform.jmx;

import com.lorvera.platform.cluster.dto.ClusterDashboard;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Reads topic-level throughput straight from a Kafka broker's Java Management
 * Extensions (JMX) beans. It connects to the broker's JMX port over RMI and reads the
 * standard {@code BrokerTopicMetrics} MBeans:
 *
 * <pre>kafka.server:type=BrokerTopicMetrics,name=BytesInPerSec   (OneMinuteRate)</pre>
 *
 * The broker must be started with remote JMX enabled. A broker without JMX (or one
 * that is unreachable) simply yields {@code null}.
 */
@Component
public class JmxThroughputReader {

    private static final Logger log = LoggerFactory.getLogger(JmxThroughputReader.class);

    /**
     * Connects to the broker's JMX endpoint and reads the 1-minute throughput rates.
     *
     * @param jmxUrl the stored JMX endpoint ({@code host:port} or a full {@code service:jmx:} URL)
     * @return the throughput summary, or {@code null} if it cannot be read
     */
    public ClusterDashboard.ThroughputSummary read(String jmxUrl) {
        // Null or blank means no JMX endpoint is stored, so no connection is attempted.
        if (jmxUrl == null || jmxUrl.isBlank()) {
            return null;
        }
        // Opens a fresh connection on every call; try-with-resources closes it even when a read
        // below throws.
        try (JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL(serviceUrl(jmxUrl)))) {
            MBeanServerConnection mbeans = connector.getMBeanServerConnection();

            // If any one metric fails, the whole read is abandoned, so callers get null rather
            // than a partial summary.
            double bytesIn = oneMinuteRate(mbeans, "BytesInPerSec");
            double bytesOut = oneMinuteRate(mbeans, "BytesOutPerSec");
            double messagesIn = oneMinuteRate(mbeans, "MessagesInPerSec");

            return new ClusterDashboard.ThroughputSummary(
                    brokerId(mbeans), bytesIn, bytesOut, messagesIn);
        } catch (Exception e) {
            log.warn("JMX throughput read failed for {}: {}", jmxUrl, e.toString());
            return null;
        }
    }

    /** Builds the RMI service URL, leaving an explicit {@code service:jmx:} URL untouched. */
    private static String serviceUrl(String jmxUrl) {
        String trimmed = jmxUrl.trim();
        if (trimmed.startsWith("service:jmx:")) {
            return trimmed;
        }
        return "service:jmx:rmi:///jndi/rmi://" + trimmed + "/jmxrmi";
    }

    private static double oneMinuteRate(MBeanServerConnection mbeans, String metric) throws Exception {
        // With no topic key, this names the broker-wide aggregate bean, not a per-topic one.
        ObjectName name = new ObjectName("kafka.server:type=BrokerTopicMetrics,name=" + metric);
        Object value = mbeans.getAttribute(name, "OneMinuteRate");
        // A non-numeric attribute counts as 0.0 instead of failing the read.
        return value instanceof Number number ? number.doubleValue() : 0.0;
    }

    /** Returns the broker id from the first app-info bean that has one, or -1. */
    private static int brokerId(MBeanServerConnection mbeans) {
        try {
            for (ObjectName name : mbeans.queryNames(new ObjectName("kafka.server:type=app-info,*"), null)) {
                String id = name.getKeyProperty("id");
                if (id != null) {
                    // A non-numeric id throws here, is caught below, and yields -1.
                    return Integer.parseInt(id);
                }
            }
        } catch (Exception e) {
            log.debug("Could not resolve broker id over JMX: {}", e.toString());
        }
        return -1;
    }
}
