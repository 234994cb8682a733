/*
 * Starts providers in an in-process Eureka fake under the eureka_g registry type and checks which
 * ports an ESBEurekaDiscovery returns for a scenario identify. export puts one application on a
 * free port, with the fake as registry and ZooKeeper as configuration centre. ports builds a
 * consumer discovery whose data manager is a dynamic proxy answering scenarios and system beans
 * from maps. It then looks up each given system in turn and returns only the last lookup's ports.
 * Each test opens its own fake and ZooKeeper in try-with-resources, so both are closed when it
 * ends.
 */
package cn.com.drabevia.asdk.registry.eureka_g;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.config.ConfigurationConfig;
import cn.com.drabevia.asdk.config.ProtocolConfig;
import cn.com.drabevia.asdk.config.RegistryConfig;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.configuration.bean.Scenarios;
import cn.com.drabevia.asdk.core.configuration.bean.SystemBean;
import cn.com.drabevia.asdk.registry.eureka.EurekaFake;
import cn.com.drabevia.asdk.remoting.abus.DemoPrograms;

import server.DefaultGenericService;
import server.LoopServerTest;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.Test;

/**
 * The instances an eureka_g consumer finds for a scenario: its provider system's, and with an
 * area set for the consumer's system, that area's outgoing gateway's too.
 */
class ESBEurekaDiscoveryTest {

    /** The provider's port, exported as application with an eureka_g registry. */
    private static int export(EurekaFake eureka, TestingServer zookeeper, String application) throws Exception {
        // The port comes from binding a socket on port 0 and closing it again, so the provider can
        // bind it next.
        int port = DemoPrograms.freePort();
        ProtocolConfig provider = DemoPrograms.protocol(application, zookeeper.getPort());
        RegistryConfig registry = new RegistryConfig();
        // The registry points at the fake's port with type eureka_g; setRegistry then replaces the
        // ZooKeeper registry that DemoPrograms.protocol put on the protocol.
        LoopServerTest.initRegistryConfig(registry, "127.0.0.1", eureka.port(), "eureka_g");
        provider.setRegistry(registry);
        ConfigurationConfig centre = new ConfigurationConfig();
        LoopServerTest.initConfigurationConfig(centre, "127.0.0.1", zookeeper.getPort());
        provider.setConfiguration(centre);
        // Exports the generic service as M0001 1.0.0 over abus on the chosen port, which is also
        // the port a lookup reports for this application.
        DemoPrograms.export(provider, port, new DefaultGenericService(), "M0001");
        return port;
    }

    /**
     * The ports one consumer finds at the last of its lookups, made in turn of a scenario of each
     * of systems ("" for a scenario without a system code), with areas giving the systems' areas.
     */
    private static Set<Integer> ports(EurekaFake eureka, Map<String, String> areas, String... systems) throws Exception {
        // Filled inside the lookup loop below; the proxy reads it at call time, so each lookup
        // sees every scenario added up to then.
        Map<String, Scenarios> scenarios = new HashMap<>();
        IDataManager dataManager = (IDataManager) Proxy.newProxyInstance(IDataManager.class.getClassLoader(),
                new Class<?>[] { IDataManager.class }, (p, m, args) -> {
                    // getScenarios is answered by its first argument, the identify.
                    if (m.getName().equals("getScenarios")) {
                        return scenarios.get(args[0]);
                    }
                    String area = m.getName().equals("getSystemBean") && args[0] != null ? areas.get(args[0]) : null;
                    return area == null ? null : SystemBean.valueOf("systemcode://useable=true&area=" + area);
                });
        URI consumer = new URI("consumer", "abus", "127.0.0.1", 0, "application", "consumerDemo", "lazy", "true");
        // The discovery is given the fake's Eureka URL and the consumer's URI, whose application
        // consumerDemo is the key the areas map is read with.
        ESBEurekaDiscovery discovery = new ESBEurekaDiscovery("http://127.0.0.1:" + eureka.port() + "/eureka/", consumer);
        // The proxy data manager is handed over before start and before any lookup.
        discovery.wrap(dataManager);
        discovery.start();
        Set<Integer> ports = new TreeSet<>();
        for (String system : systems) {
            // For system "providerDemo" the identify is "M0001/1.0.0/TproviderDemo/1.0.0"; for ""
            // it is "M0001/1.0.0/T/1.0.0".
            String identify = "M0001/1.0.0/T" + system + "/1.0.0";
            scenarios.put(identify, Scenarios.valueOf("scenarioscode://systemcode=" + system + "&useable=true", "M0001", "1.0.0"));
            // Cleared on each pass, so the returned set holds the last lookup's ports alone.
            ports.clear();
            for (URI uri : discovery.getInstances(identify, "abus")) {
                ports.add(uri.getPort());
            }
        }
        discovery.destroy();
        return ports;
    }

    @Test
    void theConsumersAreaAddsItsOutgoingGateway() throws Exception {
        try (EurekaFake eureka = new EurekaFake(); TestingServer zookeeper = DemoPrograms.zooKeeperWithScenarioNode()) {
            int system = export(eureka, zookeeper, "providerDemo");
            int gateway = export(eureka, zookeeper, "OutGoing_A1");

            // With area A1 on the consumer, the lookup adds OutGoing_A1's port; with no areas,
            // only providerDemo's port comes back.
            assertEquals(Set.of(system, gateway), ports(eureka, Map.of("consumerDemo", "A1"), "providerDemo"));
            assertEquals(Set.of(system), ports(eureka, Map.of(), "providerDemo"));
        }
    }

    @Test
    void aScenarioWithoutASystemStillGetsTheGateway() throws Exception {
        try (EurekaFake eureka = new EurekaFake(); TestingServer zookeeper = DemoPrograms.zooKeeperWithScenarioNode()) {
            int gateway = export(eureka, zookeeper, "OutGoing_A1");

            // The scenario's system code is empty, yet the consumer's area still brings in
            // OutGoing_A1.
            assertEquals(Set.of(gateway), ports(eureka, Map.of("consumerDemo", "A1"), ""));
        }
    }

    @Test
    void anotherSystemsLookupKeepsTheFirstSystemCached() throws Exception {
        try (EurekaFake eureka = new EurekaFake(); TestingServer zookeeper = DemoPrograms.zooKeeperWithScenarioNode()) {
            int system = export(eureka, zookeeper, "providerDemo");
            // Here the area B1 is set on the provider's system, not the consumer's, and the
            // gateway is InGoing_B1.
            int gateway = export(eureka, zookeeper, "InGoing_B1");

            // The gateway still cached, the third lookup pulls nothing and is served from the cache.
            assertEquals(Set.of(system, gateway),
                    ports(eureka, Map.of("providerDemo", "B1"), "providerDemo", "otherDemo", "providerDemo"));
        }
    }
}
