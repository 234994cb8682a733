/*
 * Builds a provider address for a scenario identify with MeshDiscovery, then passes it through the
 * consumer's PermissionChecker. The checker's data manager is a proxy that answers getScenarios
 * alone.
 */
package cn.com.drabevia.asdk.registry.mesh;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.configuration.bean.Scenarios;
import cn.com.drabevia.asdk.core.remoting.loadbalance.ServerInstance;
import cn.com.drabevia.asdk.remoting.loadbalance.ribbon.RibbonServerInstance;
import cn.com.drabevia.asdk.remoting.protocol.invoker.consumer.PermissionChecker;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The provider address a mesh consumer builds for a scenario, as the consumer's permission check
 * filters it when a configuration centre is present.
 */
class MeshDiscoveryTest {

    @Test
    void theAddressBuiltForAScenarioPassesThePermissionCheck() {
        String identify = "M0001/1.0.0/T0001/1.0.0";
        URI consumer = new URI("consumer", "abus", "127.0.0.1", 0, "application", "consumerDemo", "lazy", "true");
        // The host comes from the identify, lower-cased with slashes and dots turned into dashes,
        // on port 9527: "M0001/1.0.0/T0001/1.0.0" gives "m0001-1-0-0-t0001-1-0-0".
        URI provider = new MeshDiscovery(consumer, null).getInstances(identify, "abus").iterator().next();
        assertEquals("m0001-1-0-0-t0001-1-0-0:9527", provider.getHost() + ":" + provider.getPort());

        Scenarios scenarios = Scenarios.valueOf("scenarioscode://systemcode=providerDemo&useable=true", "M0001", "1.0.0");
        // Every getScenarios call gets the same Scenarios, whose system is providerDemo; every
        // other method returns null.
        IDataManager dataManager = (IDataManager) Proxy.newProxyInstance(IDataManager.class.getClassLoader(),
                new Class<?>[] { IDataManager.class }, (p, m, args) -> m.getName().equals("getScenarios") ? scenarios : null);
        List<ServerInstance> kept = new PermissionChecker<>(dataManager, "M0001", "1.0.0", "T0001", "1.0.0", consumer)
                .getFilteredListOfServers(List.of(new RibbonServerInstance(identify, provider)));

        // One kept server means the built address passed the check.
        assertEquals(1, kept.size());
    }
}
