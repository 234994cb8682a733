/*
 * Checks that a DiscoveryServerList subclass turns the provider URIs that discovery returns for
 * its scenario key and protocol into Ribbon servers.
 */
package cn.com.drabevia.asdk.remoting.protocol.invoker.loadbalancer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.core.registry.DiscoveryClient;
import cn.com.drabevia.asdk.remoting.abus.DemoPrograms;

import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.Server;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * A Ribbon server list that asks discovery for one scenario's providers over one protocol.
 */
class DiscoveryServerListTest {

    @Test
    void asksDiscoveryForItsScenarioAndProtocol() {
        // Returns the single provider only for the exact scenario key and protocol abus, and an
        // empty set otherwise, so a wrong argument shows up as an empty list.
        DiscoveryClient discovery = DemoPrograms.proxy(DiscoveryClient.class,
                (p, m, args) -> "M0001/1.0.0/T0001/1.0.0".equals(args[0]) && "abus".equals(args[1])
                        ? Set.of(new URI("provider", "abus", "127.0.0.1", 20880)) : Set.of());
        // The anonymous subclass maps each URI to a server from its host and port; config
        // initialisation does nothing.
        DiscoveryServerList<Server> servers = new DiscoveryServerList<Server>(discovery, "M0001/1.0.0/T0001/1.0.0", "abus") {
            @Override
            protected Server toServer(URI uri) {
                return new Server(uri.getHost(), uri.getPort());
            }

            @Override
            public void initWithNiwsConfig(IClientConfig clientConfig) {
            }
        };

        assertEquals(List.of(new Server("127.0.0.1", 20880)), servers.getInitialListOfServers());
    }
}
