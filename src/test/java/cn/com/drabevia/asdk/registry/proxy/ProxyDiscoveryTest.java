/*
 * Runs ProxyDiscovery against ProxyRegistryStandIn serving a JSON instance file, and decodes a
 * proxy answer directly with ResponseUtils.
 */
package cn.com.drabevia.asdk.registry.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.registry.proxy.utils.ResponseUtils;

import proxyregistry.ProxyRegistryStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * A proxy registry consumer's lookups against the proxy-registry stand-in.
 */
class ProxyDiscoveryTest {

    private static String instance(String protocol, int port, boolean alive) {
        return "{\"service\":\"M0001\",\"version\":\"1.0.0\",\"protocol\":\"" + protocol + "\",\"host\":\"127.0.0.1\","
                + "\"port\":" + port + ",\"alive\":" + alive + ",\"metas\":{\"application\":\"providerDemo\"}}";
    }

    @Test
    void aLookupKeepsTheAliveInstancesOfTheProtocolAndAnUnknownServiceFindsNone() throws Exception {
        Path file = Files.createTempFile("instances", ".json");
        // Three instances: alive abus on 20880, dead abus on 20881, alive http on 8080; an abus
        // lookup should keep 20880 alone.
        Files.writeString(file, "[" + instance("abus", 20880, true) + "," + instance("abus", 20881, false) + ","
                + instance("http", 8080, true) + "]");
        ProxyRegistryStandIn standIn = new ProxyRegistryStandIn(0, file, null, null);
        try {
            URI consumer = new URI("consumer", "abus", "127.0.0.1", 0, "application", "consumerDemo", "lazy", "true",
                    "registry.address", "127.0.0.1", "registry.port", String.valueOf(standIn.port()));
            ProxyDiscovery discovery = new ProxyDiscovery(consumer, consumer, null);
            discovery.start();
            Set<Integer> ports = new TreeSet<>();
            for (URI uri : discovery.getInstances("M0001/1.0.0/T0001/1.0.0", "abus")) {
                ports.add(uri.getPort());
            }
            assertEquals(Set.of(20880), ports);

            // A service missing from the file must come back empty, and within five seconds.
            long start = System.currentTimeMillis();
            assertTrue(discovery.getInstances("M0009/1.0.0/T0001/1.0.0", "abus").isEmpty());
            assertTrue(System.currentTimeMillis() - start < 5000);
            discovery.destroy();
        } finally {
            standIn.stop();
        }
    }

    @Test
    void anAnswerWithoutAliveInstancesEmptiesTheService() {
        // The data names M0001 1.0.0 with an empty instance list.
        Map<String, Set<URI>> uris = ResponseUtils.decodeResponseInfo(ResponseUtils.decodeData(
                "{\"code\":\"0000\",\"data\":{\"service\":\"M0001\",\"version\":\"1.0.0\",\"instances\":[]}}"));

        // The service still gets an entry, with an empty set, rather than being left out.
        assertEquals(1, uris.size());
        assertTrue(uris.values().iterator().next().isEmpty());
    }
}
