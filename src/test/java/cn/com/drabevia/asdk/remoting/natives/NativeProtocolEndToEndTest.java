package cn.com.drabevia.asdk.remoting.natives;

import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.drabevia.asdk.config.ProtocolConfig;
import cn.com.drabevia.asdk.config.consumer.ReferenceConfig;
import cn.com.drabevia.asdk.config.provider.ServiceConfig;
import cn.com.drabevia.asdk.remoting.abus.DemoPrograms;
import cn.com.drabevia.asdk.remoting.service.GenericReference;

import client.LoopClientTest;
import server.DefaultGenericService;
import server.LoopServerTest;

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
            LoopServerTest.initProtocolConfig(provider, "127.0.0.1", DemoPrograms.freePort(), "*", "native");
            ServiceConfig service = new ServiceConfig();
            service.setVersion("1.0.0");
            service.setScenarios(new DefaultGenericService());
            service.setService("M0001");
            service.setProtocol(provider.setBind(true));
            service.setPhysicalGroup("*");
            service.export();
            ProtocolConfig consumer = DemoPrograms.protocol("consumerDemo", zookeeper.getPort());
            LoopClientTest.initProtocolConfig(consumer, "127.0.0.1", 0, "*", "native");
            ReferenceConfig<GenericReference> reference = new ReferenceConfig<>();
            reference.setVersion("1.0.0");
            reference.setInterface(GenericReference.class);
            reference.setService("M0001");
            reference.setProtocol(consumer);
            reference.setLazy(true);
            GenericReference generic = reference.get();

            for (String call : Arrays.asList("first", "second")) {
                String reply = generic.$invoker("M0001", "1.0.0", "T0001", "1.0.0", Arrays.asList(call)).toString();
                assertTrue(reply.contains("param : [" + call + "]") && reply.contains("Hello GenericService"), reply);
            }
            consumer.destroy();
            provider.destroy();
        }
    }
}
