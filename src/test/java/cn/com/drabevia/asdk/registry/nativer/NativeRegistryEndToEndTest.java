/*
 * Exports one providerDemo for the whole class, with a native registry that lists no natives. Each
 * test then builds a consumer that finds it through natives or through a proxy registry. The
 * ZooKeeper holds the scenario node, but no provider registers in it, so the backup cases succeed
 * only through their backup. protocols gathers every ProtocolConfig with consumers at the front,
 * so stop destroys consumers before the provider, then closes ZooKeeper.
 */
package cn.com.drabevia.asdk.registry.nativer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.drabevia.asdk.config.ProtocolConfig;
import cn.com.drabevia.asdk.config.RegistryConfig;
import cn.com.drabevia.asdk.remoting.abus.DemoPrograms;
import cn.com.drabevia.asdk.remoting.service.GenericReference;

import proxyregistry.ProxyRegistryStandIn;
import server.DefaultGenericService;
import server.LoopServerTest;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.ObjectName;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A provider exported with registry native, found by consumers through natives written as
 * RegistryConfig documents them: as their registry, or as the backup of a ZooKeeper that has the
 * scenario node but no provider; and through a proxy registry as such a backup.
 */
class NativeRegistryEndToEndTest {

    private static TestingServer zookeeper;
    private static int port;
    /**
     * Shared by all tests and torn down once in stop.
     */
    private static List<ProtocolConfig> protocols = new ArrayList<>();

    private static RegistryConfig natives(String... providers) {
        RegistryConfig registry = new RegistryConfig();
        // Port 0 and type native; setNatives returns the registry, which lets the call chain.
        LoopServerTest.initRegistryConfig(registry, "127.0.0.1", 0, "native");
        return registry.setNatives(Arrays.asList(providers));
    }

    @BeforeAll
    static void start() throws Exception {
        zookeeper = DemoPrograms.zooKeeperWithScenarioNode();
        port = DemoPrograms.freePort();
        ProtocolConfig provider = DemoPrograms.protocol("providerDemo", zookeeper.getPort());
        // A native registry with no natives, so the provider is exported without registering
        // anywhere the consumers look.
        provider.setRegistry(natives());
        protocols.add(provider);
        DemoPrograms.export(provider, port, new DefaultGenericService(), "M0001");
    }

    @AfterAll
    static void stop() throws Exception {
        for (ProtocolConfig protocol : protocols) {
            protocol.destroy();
        }
        zookeeper.close();
    }

    private static boolean calls(ProtocolConfig consumer) {
        // Added at the front before the reference is made, so teardown destroys this consumer even
        // if the call fails.
        protocols.add(0, consumer);
        GenericReference reference = DemoPrograms.reference(consumer);
        // True only when the reply's text contains the greeting.
        return reference.$invoker("M0001", "1.0.0", "T0001", "1.0.0", Arrays.asList("hello")).toString()
                .contains("Hello GenericService");
    }

    @Test
    void aConsumerFindsTheProviderThroughNativesOfTheDocumentedFormAndShowsThemOverJmx() throws Exception {
        ProtocolConfig consumer = DemoPrograms.protocol("consumerDemo", zookeeper.getPort());
        consumer.setRegistry(natives("abus:127.0.0.1:" + port));

        assertTrue(calls(consumer));
        // The native discovery must have registered at least one MBean under this domain and
        // class.
        assertFalse(ManagementFactory.getPlatformMBeanServer().queryNames(
                new ObjectName("cn.com.drabevia.asdk_DiscoveryMonitor:class=NativeDiscovery,*"), null).isEmpty());
    }

    @Test
    void aProxyBackupRegistryAsksItsOwnAddress() throws Exception {
        Path file = Files.createTempFile("instances", ".json");
        Files.writeString(file, "[{\"service\":\"M0001\",\"version\":\"1.0.0\",\"protocol\":\"abus\",\"host\":\"127.0.0.1\","
                + "\"port\":" + port + ",\"alive\":true,\"metas\":{\"application\":\"providerDemo\",\"generic\":\"true\"}}]");
        // Port 0 is passed, and the port actually served is read back through port().
        ProxyRegistryStandIn proxyRegistry = new ProxyRegistryStandIn(0, file, null, null);
        try {
            RegistryConfig backup = new RegistryConfig();
            LoopServerTest.initRegistryConfig(backup, "127.0.0.1", proxyRegistry.port(), "proxy");
            ProtocolConfig consumer = DemoPrograms.protocol("consumerProxy", zookeeper.getPort());
            // The master registry stays the ZooKeeper from protocol, which has no provider, so the
            // call can succeed only through this backup.
            consumer.setBackupRegistries(Arrays.asList(backup));

            assertTrue(calls(consumer));
        } finally {
            proxyRegistry.stop();
        }
    }

    @Test
    void aNativeBackupRegistryFindsTheProviderTheMasterLacks() {
        ProtocolConfig consumer = DemoPrograms.protocol("consumerDemo", zookeeper.getPort());
        // The same native entry as above, given only as a backup of the ZooKeeper master.
        consumer.setBackupRegistries(Arrays.asList(natives("abus:127.0.0.1:" + port)));

        assertTrue(calls(consumer));
    }
}
