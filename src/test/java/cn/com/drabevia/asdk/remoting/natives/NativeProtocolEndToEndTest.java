/*
 * Runs a provider and a generic consumer over the native protocol in one JVM against an in-process
 * ZooKeeper and checks two calls. The provider exports DefaultGenericService as M0001 on a free
 * port, and the consumer references the same service code with protocol native, so the registry
 * pairs them. Both configs are destroyed inside the try block, while ZooKeeper is still up, before
 * try-with-resources closes it.
 */
package cn.com.drabevia.asdk.remoting.natives;

import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.drabevia.asdk.config.ProtocolConfig;
import cn.com.drabevia.asdk.remoting.abus.DemoPrograms;
import cn.com.drabevia.asdk.remoting.service.GenericReference;

import server.DefaultGenericService;

import java.util.Arrays;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.Test;

/**
 * A provider and a generic consumer over protocol native in one JVM, on the host-framework
 * stand-in, finding each other through ZooKeeper.
 */
class NativeProtocolEndToEndTest {

    @Test
    void twoCallsReachTheProviderThroughTheHostFramework() throws Exception {
        try (TestingServer zookeeper = DemoPrograms.zooKeeperWithScenarioNode()) {
            ProtocolConfig provider = DemoPrograms.protocol("providerDemo", zookeeper.getPort());
            DemoPrograms.export(provider, DemoPrograms.freePort(), new DefaultGenericService(), "M0001", "native");
            ProtocolConfig consumer = DemoPrograms.protocol("consumerDemo", zookeeper.getPort());
            // false makes this a synchronous reference, so $invoker returns the reply itself.
            GenericReference generic = DemoPrograms.reference(consumer, GenericReference.class, "M0001", false, "native");

            for (String call : Arrays.asList("first", "second")) {
                // Each reply must echo its own parameter, e.g. call first gives "param : [first]",
                // so one call's reply cannot pass for the other's.
                String reply = generic.$invoker("M0001", "1.0.0", "T0001", "1.0.0", Arrays.asList(call)).toString();
                assertTrue(reply.contains("param : [" + call + "]") && reply.contains("Hello GenericService"), reply);
            }
            // Consumer first, then provider, both before ZooKeeper closes.
            consumer.destroy();
            provider.destroy();
        }
    }
}
