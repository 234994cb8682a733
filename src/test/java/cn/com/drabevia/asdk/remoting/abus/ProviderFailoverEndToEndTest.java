package cn.com.drabevia.asdk.remoting.abus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.drabevia.asdk.common.ZookeeperHelper;
import cn.com.drabevia.asdk.config.ApplicationConfig;
import cn.com.drabevia.asdk.config.ProtocolConfig;
import cn.com.drabevia.asdk.config.RegistryConfig;
import cn.com.drabevia.asdk.config.SleuthConfig;
import cn.com.drabevia.asdk.config.consumer.ReferenceConfig;
import cn.com.drabevia.asdk.config.provider.ServiceConfig;
import cn.com.drabevia.asdk.remoting.service.GenericException;
import cn.com.drabevia.asdk.remoting.service.GenericReference;
import cn.com.drabevia.asdk.remoting.service.GenericService;

import client.LoopClientTest;
import server.DefaultGenericService;
import server.LoopServerTest;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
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

    /** DefaultGenericService that counts the calls it answers; the service type is found among the class's own interfaces. */
    static class CountingService extends DefaultGenericService implements GenericService {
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
        for (String line : Files.readAllLines(Paths.get("zookeeper/scenario.zk"))) {
            operator.create().forPath(line.substring("create ".length()).trim());
        }
        for (int i = 0; i < 2; i++) {
            try (ServerSocket socket = new ServerSocket(0)) {
                ports.add(socket.getLocalPort());
            }
            ProtocolConfig protocol = protocol("providerDemo");
            LoopServerTest.initProtocolConfig(protocol, "127.0.0.1", ports.get(i), "*", "abus");
            protocol.setBind(true);
            ServiceConfig service = new ServiceConfig();
            service.setVersion("1.0.0");
            services.add(new CountingService());
            service.setScenarios(services.get(i));
            service.setService("M0001");
            service.setProtocol(protocol);
            service.setPhysicalGroup("*");
            service.export();
        }
        ProtocolConfig protocol = protocol("consumerDemo");
        LoopClientTest.initProtocolConfig(protocol, "127.0.0.1", 0, "*", "abus");
        ReferenceConfig<GenericReference> config = new ReferenceConfig<>();
        config.setVersion("1.0.0");
        config.setInterface(GenericReference.class);
        config.setService("M0001");
        config.setProtocol(protocol);
        config.setLazy(true);
        reference = config.get();
    }

    private static ProtocolConfig protocol(String application) {
        ApplicationConfig app = new ApplicationConfig();
        RegistryConfig registry = new RegistryConfig();
        SleuthConfig sleuth = new SleuthConfig();
        LoopServerTest.initApplicationConfig(app, application);
        LoopServerTest.initRegistryConfig(registry, "127.0.0.1", zookeeper.getPort(), "zookeeper");
        LoopServerTest.initSleuthConfig(sleuth, null, null, false, false, true, false);
        ProtocolConfig protocol = new ProtocolConfig();
        protocol.setApplication(app).setRegistry(registry).setSleuthConfig(sleuth);
        protocols.add(0, protocol);
        return protocol;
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
