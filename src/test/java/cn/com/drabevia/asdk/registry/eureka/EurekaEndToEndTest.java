/*
 * Exports a provider with the eureka registry type pointed at the in-test EurekaFake. It then
 * checks, in the fake's stored apps, that the instance is UP and that its metadata carries the URI
 * protocol, the service and the port. A generic consumer then reaches the provider through the
 * same registry. The fake and an embedded ZooKeeper with a scenario node are both closed when the
 * try block ends.
 */
package cn.com.drabevia.asdk.registry.eureka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.drabevia.asdk.config.ProtocolConfig;
import cn.com.drabevia.asdk.config.RegistryConfig;
import cn.com.drabevia.asdk.remoting.abus.DemoPrograms;
import cn.com.drabevia.asdk.remoting.service.GenericReference;

import com.alibaba.fastjson.JSONObject;

import server.DefaultGenericService;
import server.LoopServerTest;

import java.util.Arrays;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.Test;

/**
 * A provider and a generic consumer set up as the demo programs do, with registry eureka against
 * an in-test fake of Eureka's REST API.
 */
class EurekaEndToEndTest {

    private static ProtocolConfig protocol(String application, EurekaFake eureka, int zookeeperPort) {
        // The ZooKeeper port goes to DemoPrograms.protocol, while the registry set next points at
        // the fake's own port.
        ProtocolConfig protocol = DemoPrograms.protocol(application, zookeeperPort);
        RegistryConfig registry = new RegistryConfig();
        LoopServerTest.initRegistryConfig(registry, "127.0.0.1", eureka.port(), "eureka");
        protocol.setRegistry(registry);
        return protocol;
    }

    @Test
    void aProviderBecomesAnInstanceThatAConsumerTurnsBackIntoItsAddress() throws Exception {
        try (EurekaFake eureka = new EurekaFake(); TestingServer zookeeper = DemoPrograms.zooKeeperWithScenarioNode()) {
            int port = DemoPrograms.freePort();
            ProtocolConfig provider = protocol("providerDemo", eureka, zookeeper.getPort());
            DemoPrograms.export(provider, port, new DefaultGenericService(), "M0001");

            // The fake stores apps by upper-cased app name, ABUS_M0001, and instances by
            // instanceId, here host, then abus_ plus the service, then the port.
            JSONObject instance = eureka.apps.get("ABUS_M0001").get("127.0.0.1:abus_M0001:" + port);
            assertEquals("UP", instance.getString("status"));
            JSONObject metadata = instance.getJSONObject("metadata");
            assertEquals("provider", metadata.getString("afa.uri.protocol"));
            assertEquals("M0001", metadata.getString("service"));
            // The port is stored in metadata as a string, so it is compared as text.
            assertEquals(String.valueOf(port), metadata.getString("protocol.port"));

            ProtocolConfig consumer = protocol("consumerDemo", eureka, zookeeper.getPort());
            GenericReference reference = DemoPrograms.reference(consumer);
            assertTrue(reference.$invoker("M0001", "1.0.0", "T0001", "1.0.0", Arrays.asList("hello")).toString()
                    .contains("Hello GenericService"));
            consumer.destroy();
            provider.destroy();
        }
    }
}
