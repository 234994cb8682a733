/*
 * Builds the end-to-end tests' set-up with the demo programs' own init methods. It starts a
 * ZooKeeper holding the nodes listed in zookeeper/scenario.zk and picks free ports. protocol makes
 * an application's ProtocolConfig with a ZooKeeper registry. export and reference then fill in
 * that same ProtocolConfig's host and port before exporting a service or creating a lazy
 * reference. Tests call protocol first, then export or reference.
 */
package cn.com.drabevia.asdk.remoting.abus;

import cn.com.drabevia.asdk.config.ApplicationConfig;
import cn.com.drabevia.asdk.config.ProtocolConfig;
import cn.com.drabevia.asdk.config.RegistryConfig;
import cn.com.drabevia.asdk.config.SleuthConfig;
import cn.com.drabevia.asdk.config.consumer.ReferenceConfig;
import cn.com.drabevia.asdk.config.provider.ServiceConfig;
import cn.com.drabevia.asdk.remoting.service.GenericReference;

import client.LoopClientTest;
import server.LoopServerTest;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;

/**
 * The end-to-end tests' set-up, made with the demo programs' own init methods.
 */
public final class DemoPrograms {

    private DemoPrograms() {
    }

    /** A stand-in for one interface, whose calls the handler answers. */
    @SuppressWarnings("unchecked")
    public static <T> T proxy(Class<T> type, InvocationHandler handler) {
        // Only the one given interface is implemented; every call goes to the handler.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
    }

    /** Writes the nodes of zookeeper/scenario.zk, as zk.sh load does. */
    public static void loadScenarioNode(CuratorFramework client) throws Exception {
        // The path is relative to the working directory. Each line's "create " prefix is cut off
        // and the rest, trimmed, is used as the node path. Without parent creation, a parent must
        // come before its children, and a node that already exists makes create throw.
        for (String line : Files.readAllLines(Paths.get("zookeeper/scenario.zk"))) {
            client.create().forPath(line.substring("create ".length()).trim());
        }
    }

    /** A ZooKeeper server on 127.0.0.1 holding the scenario node. */
    public static TestingServer zooKeeperWithScenarioNode() throws Exception {
        // true starts the server at once.
        TestingServer zookeeper = new TestingServer(true);
        // The loading client is closed when the block ends; the nodes stay on the server.
        try (CuratorFramework client = CuratorFrameworkFactory.newClient(zookeeper.getConnectString(), new RetryOneTime(100))) {
            client.start();
            loadScenarioNode(client);
        }
        return zookeeper;
    }

    public static int freePort() throws IOException {
        // Port 0 lets the system choose; the socket closes on return, leaving the port free for
        // the caller to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A protocol of an application with a ZooKeeper registry on 127.0.0.1, tracing off. */
    public static ProtocolConfig protocol(String application, int registryPort) {
        ApplicationConfig app = new ApplicationConfig();
        RegistryConfig registry = new RegistryConfig();
        SleuthConfig sleuth = new SleuthConfig();
        LoopServerTest.initApplicationConfig(app, application);
        LoopServerTest.initRegistryConfig(registry, "127.0.0.1", registryPort, "zookeeper");
        LoopServerTest.initSleuthConfig(sleuth, null, null, false, false, true, false);
        ProtocolConfig protocol = new ProtocolConfig();
        // The setters chain, so one statement attaches the application, registry and tracing
        // config.
        protocol.setApplication(app).setRegistry(registry).setSleuthConfig(sleuth);
        return protocol;
    }

    public static ServiceConfig export(ProtocolConfig protocol, int port, Object service, String serviceCode) {
        // Exports over abus.
        return export(protocol, port, service, serviceCode, "abus");
    }

    /** Exports service as serviceCode 1.0.0 on port over protocolName, as LoopServerTest does. */
    public static ServiceConfig export(ProtocolConfig protocol, int port, Object service, String serviceCode, String protocolName) {
        // Writes host and port into the caller's ProtocolConfig, so a second export on the same
        // protocol replaces the first one's port there.
        LoopServerTest.initProtocolConfig(protocol, "127.0.0.1", port, "*", protocolName);
        protocol.setBind(true);
        ServiceConfig config = new ServiceConfig();
        config.setVersion("1.0.0");
        config.setScenarios(service);
        config.setService(serviceCode);
        config.setProtocol(protocol);
        config.setPhysicalGroup("*");
        // The config is returned so the caller can destroy it, which unexports the service.
        config.export();
        return config;
    }

    public static <T> T reference(ProtocolConfig protocol, Class<T> type, String serviceCode, boolean async) {
        return reference(protocol, type, serviceCode, async, "abus");
    }

    /** A lazy reference of serviceCode 1.0.0 through type over protocolName, as LoopClientTest makes its generic one. */
    public static <T> T reference(ProtocolConfig protocol, Class<T> type, String serviceCode, boolean async,
            String protocolName) {
        // Port 0 on the consumer side; the provider's address comes from the registry.
        LoopClientTest.initProtocolConfig(protocol, "127.0.0.1", 0, "*", protocolName);
        ReferenceConfig<T> config = new ReferenceConfig<>();
        config.setVersion("1.0.0");
        config.setInterface(type);
        config.setService(serviceCode);
        config.setProtocol(protocol);
        // Lazy.
        config.setLazy(true);
        config.setAsync(async);
        return config.get();
    }

    public static GenericReference reference(ProtocolConfig protocol) {
        // The generic reference of M0001, called synchronously.
        return reference(protocol, GenericReference.class, "M0001", false);
    }
}
