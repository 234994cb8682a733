package cn.com.drabevia.asdk.remoting.abus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.common.exception.SDKErrorCode;
import cn.com.drabevia.asdk.config.ProtocolConfig;
import cn.com.drabevia.asdk.remoting.service.GenericReference;

import server.DefaultGenericService;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.Arrays;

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
        zookeeper = DemoPrograms.zooKeeperWithScenarioNode();
        providerProtocol = DemoPrograms.protocol("providerDemo", zookeeper.getPort());
        DemoPrograms.export(providerProtocol, DemoPrograms.freePort(), new DefaultGenericService(), "M0001");
        consumerProtocol = DemoPrograms.protocol("consumerDemo", zookeeper.getPort());
        reference = DemoPrograms.reference(consumerProtocol);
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

    @Test
    void findsAProviderThatRegistersAfterTheFirstLookup() throws Exception {
        try (TestingServer server = DemoPrograms.zooKeeperWithScenarioNode()) {
            ProtocolConfig consumer = DemoPrograms.protocol("consumerDemo", server.getPort());
            ProtocolConfig provider = DemoPrograms.protocol("providerDemo", server.getPort());
            try {
                GenericReference early = DemoPrograms.reference(consumer);
                // No provider of providerDemo has registered yet.
                assertThrows(UndeclaredThrowableException.class,
                        () -> early.$invoker("M0001", "1.0.0", "T0001", "1.0.0", Arrays.asList("hello")));

                DemoPrograms.export(provider, DemoPrograms.freePort(), new DefaultGenericService(), "M0001");
                Object reply = null;
                for (long end = System.currentTimeMillis() + 5000; reply == null && System.currentTimeMillis() < end; Thread.sleep(200)) {
                    try {
                        reply = early.$invoker("M0001", "1.0.0", "T0001", "1.0.0", Arrays.asList("hello"));
                    } catch (UndeclaredThrowableException notFoundYet) {
                    }
                }
                assertTrue(String.valueOf(reply).contains("Hello GenericService"), String.valueOf(reply));
            } finally {
                consumer.destroy();
                provider.destroy();
            }
        }
    }
}
