/*
 * Checks that Monitors.registerMonitor exposes a monitor on the platform MBean server, in a domain
 * formed from cn.com.drabevia.asdk_ and the monitor's class name, with its tags as key properties.
 * unRegisterMonitor removes it again. A RuntimeConfigMonitor shows URI runtime parameters as
 * attributes, an MXBean monitor shows its getter, and a list-valued monitor shows each element
 * under its index.
 */
package cn.com.drabevia.asdk.monitor.jmx;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.core.monitor.Monitor;
import cn.com.drabevia.asdk.core.monitor.Monitors;
import cn.com.drabevia.asdk.core.monitor.tag.BasicTag;
import cn.com.drabevia.asdk.core.monitor.tag.Tag;
import cn.com.drabevia.asdk.remoting.protocol.monitor.RuntimeConfigMonitor;
import org.junit.jupiter.api.Test;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Monitors registered as the SDK registers them become readable over JMX.
 */
class JmxMonitorRegistryTest {

    public interface QueueMXBean {
        int getSize();
    }

    /** A monitor that is an MXBean through an interface not named after the class. */
    public static class QueueMonitor implements Monitor<Integer>, QueueMXBean {
        /**
         * The Size attribute that the second test reads comes from this getter.
         */
        public int getSize() {
            return 7;
        }

        public Integer getValue() {
            return getSize();
        }

        public Set<Tag> tags() {
            return Collections.singleton(new BasicTag("system", "queue"));
        }
    }

    /** A monitor whose value is a list. */
    public static class ListMonitor implements Monitor<List<String>> {
        public List<String> getValue() {
            return Arrays.asList("a", "b");
        }

        public Set<Tag> tags() {
            return Collections.singleton(new BasicTag("system", "list"));
        }
    }

    @Test
    void registeredMonitorIsReadableThroughThePlatformMBeanServerUntilUnregistered() throws Exception {
        // The URI's runtime parameters are handed to the monitor; timeout=3000 is later read back
        // as the attribute timeout.
        URI uri = new URI("provider", "abus", "127.0.0.1", 20880, "application", "providerDemo", "timeout", "3000");
        RuntimeConfigMonitor monitor = new RuntimeConfigMonitor(uri, uri.runtimeParameter());
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();

        Monitors.registerMonitor(monitor);
        // The pattern matches on the system key, which here takes the application value
        // providerDemo, and allows any other key properties.
        Set<ObjectName> names = server.queryNames(
                new ObjectName("cn.com.drabevia.asdk_RuntimeConfigMonitor:system=providerDemo,*"), null);
        assertEquals(1, names.size());
        assertEquals("3000", server.getAttribute(names.iterator().next(), "timeout"));

        Monitors.unRegisterMonitor(monitor);
        // After unregistering, no bean is left in that domain.
        assertTrue(server.queryNames(new ObjectName("cn.com.drabevia.asdk_RuntimeConfigMonitor:*"), null).isEmpty());
    }

    @Test
    void mxBeanMonitorAndListElementsAreReadableByAttribute() throws Exception {
        QueueMonitor queue = new QueueMonitor();
        ListMonitor list = new ListMonitor();
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();

        Monitors.registerMonitor(queue);
        Monitors.registerMonitor(list);
        // The system=queue tag becomes the key property, and the getter's 7 is read back as Size.
        assertEquals(7, server.getAttribute(new ObjectName("cn.com.drabevia.asdk_QueueMonitor:system=queue"), "Size"));
        // List elements are named by index, so attribute 1 is the second element, b.
        assertEquals("b", server.getAttribute(new ObjectName("cn.com.drabevia.asdk_ListMonitor:system=list"), "1"));

        Monitors.unRegisterMonitor(queue);
        Monitors.unRegisterMonitor(list);
    }
}
