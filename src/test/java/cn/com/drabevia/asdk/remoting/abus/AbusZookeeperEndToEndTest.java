package cn.com.drabevia.asdk.remoting.abus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.common.exception.SDKErrorCode;
import cn.com.drabevia.asdk.config.ApplicationConfig;
import cn.com.drabevia.asdk.config.ProtocolConfig;
import cn.com.drabevia.asdk.config.RegistryConfig;
import cn.com.drabevia.asdk.config.SleuthConfig;
import cn.com.drabevia.asdk.config.consumer.ReferenceConfig;
import cn.com.drabevia.asdk.config.provider.ServiceConfig;
import cn.com.drabevia.asdk.remoting.service.GenericReference;

import client.LoopClientTest;
import server.DefaultGenericService;
import server.LoopServerTest;

import java.lang.reflect.UndeclaredThrowableException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A provider and a generic consumer set up as LoopServerTest and LoopClientTest do, over abus,
 * finding each other through ZooKeeper and the shipped scenario node.
 */
class AbusZookeeperEndToEndTest {

    private static TestingServer zookeeper;
    private static ProtocolConfig providerProtocol;
    private static ProtocolConfig consumerProtocol;
    private static GenericReference reference;

    @BeforeAll
    static void start() throws Exception {
        zookeeper = new TestingServer(true);
        try (CuratorFramework client = CuratorFrameworkFactory.newClient(zookeeper.getConnectString(), new RetryOneTime(100))) {
            client.start();
            for (String line : Files.readAllLines(Paths.get("zookeeper/scenario.zk"))) {
                client.create().forPath(line.substring("create ".length()).trim());
            }
        }
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }

        providerProtocol = protocol(true);
        LoopServerTest.initProtocolConfig(providerProtocol, "127.0.0.1", port, "*", "abus");
        ServiceConfig service = new ServiceConfig();
        service.setVersion("1.0.0");
        service.setScenarios(new DefaultGenericService());
        service.setService("M0001");
        service.setProtocol(providerProtocol);
        service.setPhysicalGroup("*");
        service.export();

        consumerProtocol = protocol(false);
        LoopClientTest.initProtocolConfig(consumerProtocol, "127.0.0.1", 0, "*", "abus");
        ReferenceConfig<GenericReference> config = new ReferenceConfig<>();
        config.setVersion("1.0.0");
        config.setInterface(GenericReference.class);
        config.setService("M0001");
        config.setProtocol(consumerProtocol);
        config.setLazy(true);
        reference = config.get();
    }

    private static ProtocolConfig protocol(boolean provider) {
        ApplicationConfig application = new ApplicationConfig();
        RegistryConfig registry = new RegistryConfig();
        SleuthConfig sleuth = new SleuthConfig();
        LoopServerTest.initApplicationConfig(application, provider ? "providerDemo" : "consumerDemo");
        LoopServerTest.initRegistryConfig(registry, "127.0.0.1", zookeeper.getPort(), "zookeeper");
        LoopServerTest.initSleuthConfig(sleuth, null, null, false, false, true, false);
        ProtocolConfig protocol = new ProtocolConfig();
        protocol.setApplication(application).setRegistry(registry).setSleuthConfig(sleuth);
        return protocol;
    }

    @AfterAll
    static void stop() throws Exception {
        consumerProtocol.destroy();
        providerProtocol.destroy();
        zookeeper.close();
    }

    @Test
    void callsTheGenericProviderThroughTheScenarioNode() {
        Object reply = reference.$invoker("M0001", "1.0.0", "T0001", "1.0.0", Arrays.asList("hello", "world"));

        assertTrue(reply.toString().contains("method : [T0001]"), reply.toString());
        assertTrue(reply.toString().contains("param : [hello, world]"), reply.toString());
        assertTrue(reply.toString().contains("Hello GenericService"), reply.toString());
    }

    @Test
    void failsAtOnceForAScenarioWithoutScenarioNode() {
        long start = System.currentTimeMillis();
        UndeclaredThrowableException e = assertThrows(UndeclaredThrowableException.class,
                () -> reference.$invoker("M0001", "1.0.0", "T0002", "1.0.0", Arrays.asList("hello")));

        RemotingException cause = (RemotingException) e.getCause();
        assertEquals(SDKErrorCode.SDK1541, cause.getErrorCode());
        assertTrue(System.currentTimeMillis() - start < 5000);
    }
}
