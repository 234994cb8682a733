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
import java.util.Set;
import java.util.TreeSet;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.Test;

/**
 * The instances an eureka_g consumer finds for a scenario: its provider system's, and with an
 * area set for the consumer's system, that area's outgoing gateway's too.
 */
class ESBEurekaDiscoveryTest {

    private static Set<Integer> ports(EurekaFake eureka, String consumerArea) throws Exception {
        Scenarios scenarios = Scenarios.valueOf("scenarioscode://systemcode=providerDemo&useable=true", "M0001", "1.0.0");
        IDataManager dataManager = (IDataManager) Proxy.newProxyInstance(IDataManager.class.getClassLoader(),
                new Class<?>[] { IDataManager.class }, (p, m, args) -> {
                    if (m.getName().equals("getScenarios")) {
                        return scenarios;
                    }
                    boolean consumerSystem = m.getName().equals("getSystemBean") && "consumerDemo".equals(args[0]);
                    return consumerSystem && consumerArea != null
                            ? SystemBean.valueOf("systemcode://useable=true&area=" + consumerArea) : null;
                });
        URI consumer = new URI("consumer", "abus", "127.0.0.1", 0, "application", "consumerDemo", "lazy", "true");
        ESBEurekaDiscovery discovery = new ESBEurekaDiscovery("http://127.0.0.1:" + eureka.port() + "/eureka/", consumer);
        discovery.wrap(dataManager);
        discovery.start();
        Set<Integer> ports = new TreeSet<>();
        for (URI uri : discovery.getInstances("M0001/1.0.0/T0001/1.0.0", "abus")) {
            ports.add(uri.getPort());
        }
        discovery.destroy();
        return ports;
    }

    @Test
    void theConsumersAreaAddsItsOutgoingGateway() throws Exception {
        try (EurekaFake eureka = new EurekaFake(); TestingServer zookeeper = DemoPrograms.zooKeeperWithScenarioNode()) {
            int system = DemoPrograms.freePort();
            int gateway = DemoPrograms.freePort();
            for (String application : new String[] { "providerDemo", "OutGoing_A1" }) {
                ProtocolConfig provider = DemoPrograms.protocol(application, zookeeper.getPort());
                RegistryConfig registry = new RegistryConfig();
                LoopServerTest.initRegistryConfig(registry, "127.0.0.1", eureka.port(), "eureka_g");
                provider.setRegistry(registry);
                ConfigurationConfig centre = new ConfigurationConfig();
                LoopServerTest.initConfigurationConfig(centre, "127.0.0.1", zookeeper.getPort());
                provider.setConfiguration(centre);
                DemoPrograms.export(provider, application.equals("providerDemo") ? system : gateway,
                        new DefaultGenericService(), "M0001");
            }

            assertEquals(Set.of(system, gateway), ports(eureka, "A1"));
            assertEquals(Set.of(system), ports(eureka, null));
        }
    }
}
