/*
 * End-to-end test with two in-process ZooKeeper servers, one as registry and one as configuration
 * centre, a demo provider of M0001 and a generic consumer. An operator client writes governance
 * nodes on the centre. The tests run in order and share state: test 1 switches the provider system
 * off and on, test 2 leaves a flow-control limit in place, test 3 stops the centre, and test 4
 * uses a server of its own. Each test has 120 seconds.
 */
package cn.com.drabevia.asdk.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.config.ConfigurationConfig;
import cn.com.drabevia.asdk.config.ProtocolConfig;
import cn.com.drabevia.asdk.configuration.zookeeper.ZookeeperConfigurationCenter;
import cn.com.drabevia.asdk.core.configuration.StructureStateListener.State;
import cn.com.drabevia.asdk.remoting.abus.DemoPrograms;
import cn.com.drabevia.asdk.remoting.service.GenericReference;

import server.DefaultGenericService;
import server.LoopServerTest;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

/**
 * The demo provider and a generic consumer, set up with the programs' own init methods, governed by
 * a configuration centre on its own ZooKeeper, whose nodes the tests write as an operator would.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(120)
class CentreGovernanceEndToEndTest {

    /**
     * Holds the service registry that provider and consumers register with.
     */
    private static TestingServer registry;
    /**
     * Holds the configuration centre that the operator writes to; test 3 stops it.
     */
    private static TestingServer centre;
    /**
     * Writes governance nodes on the centre as an operator would.
     */
    private static CuratorFramework operator;
    private static Path home;
    /**
     * Newest first, so stop destroys consumers before the provider and test 3 can take the current
     * consumer from index 0.
     */
    private static List<ProtocolConfig> protocols = new ArrayList<>();
    private static GenericReference consumer;

    @BeforeAll
    static void start() throws Exception {
        // user.home points at a temporary directory, so the cache file test 3 waits for is written
        // there.
        home = Files.createTempDirectory("asdk-home");
        System.setProperty("user.home", home.toString());
        registry = new TestingServer(true);
        centre = new TestingServer(true);
        operator = CuratorFrameworkFactory.newClient(centre.getConnectString(), new RetryOneTime(100));
        operator.start();
        try (CuratorFramework client = CuratorFrameworkFactory.newClient(registry.getConnectString(), new RetryOneTime(100))) {
            client.start();
            // The same scenario nodes go to both servers. The registry client is closed once they
            // are loaded.
            DemoPrograms.loadScenarioNode(operator);
            DemoPrograms.loadScenarioNode(client);
        }
        // The provider reaches the centre as localhost, the consumers as 127.0.0.1, so that each
        // side has a ZooKeeper client of its own.
        ProtocolConfig provider = protocol("providerDemo", "localhost");
        DemoPrograms.export(provider, DemoPrograms.freePort(), new DefaultGenericService(), "M0001");
        consumer = consumer();
    }

    private static ProtocolConfig protocol(String application, String centreAddress) {
        ConfigurationConfig configuration = new ConfigurationConfig();
        // Points the configuration at the centre under the given address and the centre's port.
        LoopServerTest.initConfigurationConfig(configuration, centreAddress, centre.getPort());
        ProtocolConfig protocol = DemoPrograms.protocol(application, registry.getPort());
        protocol.setConfiguration(configuration);
        protocols.add(0, protocol);
        return protocol;
    }

    private static GenericReference consumer() {
        return DemoPrograms.reference(protocol("consumerDemo", "127.0.0.1"));
    }

    @AfterAll
    static void stop() throws Exception {
        for (ProtocolConfig protocol : protocols) {
            protocol.destroy();
        }
        // Runs after every protocol has been destroyed. Closing the centre is still needed after
        // test 3 stopped it.
        operator.close();
        centre.close();
        registry.close();
    }

    /** Replaces the children of an interest node with the one encoded value, as the centre keeps it. */
    private static void write(String path, String value) throws Exception {
        // Creates the path with its parents if it is missing, then deletes existing children so
        // the new value is the only one.
        if (operator.checkExists().forPath(path) == null) {
            operator.create().creatingParentsIfNeeded().forPath(path);
        }
        for (String child : operator.getChildren().forPath(path)) {
            operator.delete().forPath(path + "/" + child);
        }
        operator.create().forPath(path + "/" + URLEncoder.encode(value, StandardCharsets.UTF_8.name()));
    }

    /** The outcome of one call: OK, or the error code it failed with. */
    private static String call(GenericReference reference) {
        try {
            // A generic call of scenario T0001 1.0.0 of service M0001 1.0.0 with one argument.
            reference.$invoker("M0001", "1.0.0", "T0001", "1.0.0", Arrays.asList("hello"));
            return "OK";
        } catch (RuntimeException e) {
            // Expects the cause of the RuntimeException to be a RemotingException; any other cause
            // makes the cast throw out of the test.
            return ((RemotingException) e.getCause()).getErrorCode().getErrorCode();
        }
    }

    /** Calls until one ends as expected, for at most five seconds. */
    private static String callUntil(String expected) throws InterruptedException {
        String outcome = null;
        // Runs at least once and stops on the expected outcome or after five seconds. The last
        // outcome is returned for the caller's assertion.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && !expected.equals(outcome); ) {
            outcome = call(consumer);
            Thread.sleep(20);
        }
        return outcome;
    }

    @Test
    @Order(1)
    void theProviderSystemSwitchedOffAndOnWhileRunning() throws Exception {
        // The system toggles take effect only once the consumer sees the changed node, hence
        // callUntil rather than a single call.
        assertEquals("OK", call(consumer));
        write("/agree/systems/providerDemo/properties", "systemcode://useable=false");
        assertEquals("DK1536", callUntil("DK1536"));
        write("/agree/systems/providerDemo/properties", "systemcode://useable=true");
        assertEquals("OK", callUntil("OK"));
    }

    @Test
    @Order(2)
    void aServiceLimitRefusesTheGenericConsumer() throws Exception {
        // Limits the service to two transactions per second, so repeated calls soon fail with
        // DK1558. The limit stays in place for the later tests.
        write("/agree/services/M0001/1.0.0/configs/flowcontrol/whole",
                "serviceflowcontrol://maxflow=2&strategy=tps&useable=true");
        assertEquals("DK1558", callUntil("DK1558"));
    }

    @Test
    @Order(3)
    void aConsumerStartedWithTheCentreDownGoesOnFromTheCacheFile() throws Exception {
        // Waits up to 45 seconds for the consumer's cache file of this centre to hold the scenario
        // key, so that a new consumer can start from it.
        Path cache = home.resolve(".acme/aesb_configuration_127.0.0.1_" + centre.getPort() + ".cache");
        for (long end = System.currentTimeMillis() + 45000; System.currentTimeMillis() < end
                && !(Files.exists(cache) && Files.readString(cache).contains("M0001/1.0.0/T0001/1.0.0=")); ) {
            Thread.sleep(500);
        }
        // Index 0 is the current consumer. Once it is destroyed and the centre stopped, consumer()
        // builds a new one that must start and call without the centre.
        protocols.remove(0).destroy();
        centre.stop();

        assertEquals("OK", call(consumer()));
    }

    @Test
    @Order(4)
    void aPathWatchedAgainOnRecoveryTellsItsDeletionOnce() throws Exception {
        try (TestingServer server = new TestingServer(true);
                CuratorFramework client = CuratorFrameworkFactory.newClient(server.getConnectString(), new RetryOneTime(100))) {
            client.start();
            client.create().forPath("/watched");
            // The configuration address and port parameters name this private server.
            URI uri = new URI("configuration", "zookeeper", "127.0.0.1", server.getPort(),
                    "configuration.address", "127.0.0.1", "configuration.port", String.valueOf(server.getPort()));
            ZookeeperConfigurationCenter center = new ZookeeperConfigurationCenter(uri);
            center.start();
            List<State> states = new CopyOnWriteArrayList<>();
            // Each state the one-time watch reports is recorded in order; a watch of an existing
            // node first reports activated.
            center.watchOnetime(uri, new LockableInterest("NONE", "/watched", null), states::add);
            // What a RECONNECTED runs: the centre drops its watcher of the path and watches it anew.
            center.recover();

            // Deleted after recover has watched the path again.
            client.delete().forPath("/watched");
            // Waits up to five seconds for inactive, then 500 ms more so that a second report
            // would show.
            for (long end = System.currentTimeMillis() + 5000; !states.contains(State.inactive) && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
            }
            // A second watcher of the path would have told it by now too.
            Thread.sleep(500);
            center.close();
            // One activated comes from the first watch and one from the watch renewed on recovery,
            // while the deletion is reported exactly once.
            assertEquals(Arrays.asList(State.activated, State.activated, State.inactive), states);
        }
    }
}
