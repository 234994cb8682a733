/*
 * Runs providers and consumers through the consul registry type against a local ConsulStandIn on a
 * free port. A generic consumer calls an exported provider, a discovery client stops returning a
 * provider once it is destroyed, and ProviderInfoTable removes and restores one provider under a
 * full service key. The ConsulStandIn is created once for the class and closed at the end.
 */
package cn.com.drabevia.asdk.registry.consul;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.config.ProtocolConfig;
import cn.com.drabevia.asdk.config.RegistryConfig;
import cn.com.drabevia.asdk.core.registry.DiscoveryClient;
import cn.com.drabevia.asdk.registry.consul.model.ProviderInfoTable;
import cn.com.drabevia.asdk.remoting.abus.DemoPrograms;
import cn.com.drabevia.asdk.remoting.service.GenericReference;

import consul.ConsulStandIn;

import server.DefaultGenericService;
import server.LoopServerTest;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Providers and consumers set up as the demo programs do, with registry consul against the Consul
 * stand-in.
 */
class ConsulRegistryEndToEndTest {

    private static int consulPort;
    private static ConsulStandIn consul;

    @BeforeAll
    static void start() throws Exception {
        consulPort = DemoPrograms.freePort();
        consul = new ConsulStandIn(consulPort);
    }

    @AfterAll
    static void stop() {
        consul.close();
    }

    private static ProtocolConfig protocol(String application) {
        RegistryConfig registry = new RegistryConfig();
        // Points the registry at the ConsulStandIn's host and port with type consul;
        // DemoPrograms.protocol is given the same port.
        LoopServerTest.initRegistryConfig(registry, "127.0.0.1", consulPort, "consul");
        return DemoPrograms.protocol(application, consulPort).setRegistry(registry);
    }

    @Test
    void aGenericConsumerCallsTheProvider() throws Exception {
        ProtocolConfig provider = protocol("providerDemo");
        // Exports M0001 on its own free port with the default generic service.
        DemoPrograms.export(provider, DemoPrograms.freePort(), new DefaultGenericService(), "M0001");
        ProtocolConfig consumer = protocol("consumerDemo");
        GenericReference reference = DemoPrograms.reference(consumer);

        // Only a substring of the reply is checked.
        assertTrue(reference.$invoker("M0001", "1.0.0", "T0001", "1.0.0", Arrays.asList("hello")).toString()
                .contains("Hello GenericService"));
        consumer.destroy();
        provider.destroy();
    }

    @Test
    void aProviderThatLeavesIsNoLongerReturned() throws Exception {
        int port = DemoPrograms.freePort();
        ProtocolConfig provider = protocol("providerDemo");
        DemoPrograms.export(provider, port, new DefaultGenericService(), "M0002");
        // The watcher URI sends registry.address and registry.port to the ConsulStandIn, names
        // service M0002 and sets lazy=true.
        URI watcher = new URI("consumer", "abus", "127.0.0.1", 0, "application", "consumerDemo", "service", "M0002",
                "version", "1.0.0", "lazy", "true", "registry.address", "127.0.0.1", "registry.port", String.valueOf(consulPort));
        ConsulRegistry registry = new ConsulRegistry(watcher);
        registry.start();
        DiscoveryClient discovery = registry.register(watcher, null);
        // The lookup key joins four parts with slashes and names M0002, the service exported
        // above.
        String identify = "M0002/1.0.0/T0001/1.0.0";

        assertEquals(port, discovery.getInstances(identify, "abus").iterator().next().getPort());
        provider.destroy();
        Set<URI> left = discovery.getInstances(identify, "abus");
        // The provider's departure may reach the client late, so the test polls every 100 ms for
        // up to 10 s and then reports whatever is left.
        for (long end = System.currentTimeMillis() + 10000; !left.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            left = discovery.getInstances(identify, "abus");
        }
        assertTrue(left.isEmpty(), left.toString());
        registry.close();
    }

    @Test
    void aProviderLeavesAndRejoinsEveryScenarioOfItsService() {
        ProviderInfoTable table = new ProviderInfoTable();
        URI provider = new URI("provider", "abus", "127.0.0.1", 20880);
        table.put("M0001/1.0.0/T0001/1.0.0", new HashSet<>(Set.of(provider)));

        // Removing by the service name M0001 empties the set under the full key
        // M0001/1.0.0/T0001/1.0.0, and replace puts the provider back under that key.
        table.remove("M0001", provider);
        assertEquals(Set.of(), table.get("M0001/1.0.0/T0001/1.0.0"));
        table.replace("M0001", provider);
        assertEquals(Set.of(provider), table.get("M0001/1.0.0/T0001/1.0.0"));
    }
}
