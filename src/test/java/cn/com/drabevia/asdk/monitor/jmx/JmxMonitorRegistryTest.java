package cn.com.drabevia.asdk.monitor.jmx;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.core.monitor.Monitors;
import cn.com.drabevia.asdk.remoting.protocol.monitor.RuntimeConfigMonitor;
import org.junit.jupiter.api.Test;

import java.lang.management.ManagementFactory;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Monitors registered as the SDK registers them become readable over JMX.
 */
class JmxMonitorRegistryTest {

    @Test
    void registeredMonitorIsReadableThroughThePlatformMBeanServerUntilUnregistered() throws Exception {
        URI uri = new URI("provider", "abus", "127.0.0.1", 20880, "application", "providerDemo", "timeout", "3000");
        RuntimeConfigMonitor monitor = new RuntimeConfigMonitor(uri, uri.runtimeParameter());
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();

        Monitors.registerMonitor(monitor);
        Set<ObjectName> names = server.queryNames(
                new ObjectName("cn.com.drabevia.asdk_RuntimeConfigMonitor:system=providerDemo,*"), null);
        assertEquals(1, names.size());
        assertEquals("3000", server.getAttribute(names.iterator().next(), "timeout"));

        Monitors.unRegisterMonitor(monitor);
        assertTrue(server.queryNames(new ObjectName("cn.com.drabevia.asdk_RuntimeConfigMonitor:*"), null).isEmpty());
    }
}
