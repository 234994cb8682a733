package cn.com.drabevia.asdk.remoting.abus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.drabevia.asdk.common.ZookeeperHelper;
import cn.com.drabevia.asdk.config.ProtocolConfig;
import cn.com.drabevia.asdk.remoting.service.GenericException;
import cn.com.drabevia.asdk.remoting.service.GenericReference;

import server.DefaultGenericService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.data.Stat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Two providers of one system and a generic consumer, set up as LoopServerTest and LoopClientTest
 * do, over abus through ZooKeeper, while the registry changes under them.
 */
class ProviderFailoverEndToEndTest {

    private static final String PROVIDERS = "/agree/systems/providerDemo/service/asprovider/providers";

    /** DefaultGenericService that counts the calls it answers; the service type is found among its superclass's interfaces. */
    static class CountingService extends DefaultGenericService {
        final AtomicInteger calls = new AtomicInteger();

        @Override
        public Object $invoke(String serviceCode, String serviceVersion, String method, String version,
                List<Object> param, Map<String, Object> attachment) throws GenericException {
            calls.incrementAndGet();
            return super.$invoke(serviceCode, serviceVersion, method, version, param, attachment);
        }
    }

    private static TestingServer zookeeper;
    private static CuratorFramework operator;
    private static List<ProtocolConfig> protocols = new ArrayList<>();
    private static List<CountingService> services = new ArrayList<>();
    private static List<Integer> ports = new ArrayList<>();
    private static GenericReference reference;

    @BeforeAll
    static void start() throws Exception {
        zookeeper = new TestingServer(true);
        operator = CuratorFrameworkFactory.newClient(zookeeper.getConnectString(), new RetryOneTime(100));
        operator.start();
        DemoPrograms.loadScenarioNode(operator);
        for (int i = 0; i < 2; i++) {
            ports.add(DemoPrograms.freePort());
            services.add(new CountingService());
            protocols.add(0, DemoPrograms.protocol("providerDemo", zookeeper.getPort()));
            DemoPrograms.export(protocols.get(0), ports.get(i), services.get(i), "M0001");
        }
        protocols.add(0, DemoPrograms.protocol("consumerDemo", zookeeper.getPort()));
        reference = DemoPrograms.reference(protocols.get(0));
    }

    @AfterAll
    static void stop() throws Exception {
        for (ProtocolConfig protocol : protocols) {
            protocol.destroy();
        }
        operator.close();
        zookeeper.close();
    }

    private static void call(int times) {
        for (int i = 0; i < times; i++) {
            reference.$invoker("M0001", "1.0.0", "T0001", "1.0.0", Arrays.asList("hello"));
        }
    }

    /** The provider node of the given port, or null. */
    private static String node(int port) throws Exception {
        for (String child : operator.getChildren().forPath(PROVIDERS)) {
            if (child.contains("protocol.port%3D" + port + "%26")) {
                return PROVIDERS + "/" + child;
            }
        }
        return null;
    }

    @Test
    void aProviderRemovedFromZooKeeperGetsNoMoreCallsWithinSeconds() throws Exception {
        call(20);
        assertTrue(services.get(1).calls.get() > 0);
        // Past the first poll of Ribbon's server list, whose next one is 30 s away.
        Thread.sleep(2000);

        operator.delete().forPath(node(ports.get(1)));
        Thread.sleep(3000);
        int before = services.get(1).calls.get();
        call(20);

        assertEquals(before, services.get(1).calls.get());
    }

    @Test
    void aProviderWhoseSessionExpiredRegistersAgain() throws Exception {
        // The registry's own shared client: it asks for it without a back address.
        CuratorFramework client = ZookeeperHelper.build("127.0.0.1", zookeeper.getPort(), (String) null);
        long expired = client.getZookeeperClient().getZooKeeper().getSessionId();
        client.getZookeeperClient().getZooKeeper().getTestable().injectSessionExpiration();

        // The server has not ended the old session yet: the node must come back owned by the new one.
        Stat stat = null;
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            String node = node(ports.get(0));
            stat = node == null ? null : operator.checkExists().forPath(node);
            if (stat != null && stat.getEphemeralOwner() != expired) {
                break;
            }
        }
        assertTrue(stat != null && stat.getEphemeralOwner() != expired, String.valueOf(stat));
    }
}
