/*
 * Runs a provider and a generic consumer over abus that find each other through an in-process
 * ZooKeeper holding the scenario node. The class-wide pair is started once in start and torn down
 * in stop. Tests that change registrations run their own ZooKeeper with their own provider and
 * consumer. The last test drives the interactive SingleTest program against the shared ZooKeeper
 * with System.in and System.out swapped.
 */
package cn.com.drabevia.asdk.remoting.abus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.common.exception.SDKErrorCode;
import cn.com.drabevia.asdk.config.ProtocolConfig;
import cn.com.drabevia.asdk.remoting.service.GenericReference;

import client.SingleTest;

import server.DefaultGenericService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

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
        // The scenario node is loaded before either side starts, and the provider is exported
        // before the reference is made.
        zookeeper = DemoPrograms.zooKeeperWithScenarioNode();
        providerProtocol = DemoPrograms.protocol("providerDemo", zookeeper.getPort());
        DemoPrograms.export(providerProtocol, DemoPrograms.freePort(), new DefaultGenericService(), "M0001");
        consumerProtocol = DemoPrograms.protocol("consumerDemo", zookeeper.getPort());
        reference = DemoPrograms.reference(consumerProtocol);
    }

    @AfterAll
    static void stop() throws Exception {
        // Consumer first, then provider, then the server both of them use.
        consumerProtocol.destroy();
        providerProtocol.destroy();
        zookeeper.close();
    }

    @Test
    void callsTheGenericProviderThroughTheScenarioNode() {
        // T0001 is a scenario the loaded scenario node holds.
        Object reply = reference.$invoker("M0001", "1.0.0", "T0001", "1.0.0", Arrays.asList("hello", "world"));

        // The reply echoes the scenario and the parameters, which shows the call reached the
        // generic service.
        assertTrue(reply.toString().contains("method : [T0001]"), reply.toString());
        assertTrue(reply.toString().contains("param : [hello, world]"), reply.toString());
        assertTrue(reply.toString().contains("Hello GenericService"), reply.toString());
    }

    @Test
    void failsAtOnceForAScenarioWithoutScenarioNode() {
        long start = System.currentTimeMillis();
        // The failure surfaces as an UndeclaredThrowableException around a RemotingException,
        // because $invoker is called through a proxy.
        UndeclaredThrowableException e = assertThrows(UndeclaredThrowableException.class,
                () -> reference.$invoker("M0001", "1.0.0", "T0002", "1.0.0", Arrays.asList("hello")));

        RemotingException cause = (RemotingException) e.getCause();
        // SDK1541 is the code expected for T0002, which the scenario node lacks; the check below
        // requires the failure within five seconds.
        assertEquals(SDKErrorCode.SDK1541, cause.getErrorCode());
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    @Test
    void findsAProviderThatRegistersAfterTheFirstLookup() throws Exception {
        // A separate server, so this provider does not meet the shared one.
        try (TestingServer server = DemoPrograms.zooKeeperWithScenarioNode()) {
            ProtocolConfig consumer = DemoPrograms.protocol("consumerDemo", server.getPort());
            ProtocolConfig provider = DemoPrograms.protocol("providerDemo", server.getPort());
            try {
                GenericReference early = DemoPrograms.reference(consumer);
                // No provider of providerDemo has registered yet.
                assertThrows(UndeclaredThrowableException.class,
                        () -> early.$invoker("M0001", "1.0.0", "T0001", "1.0.0", Arrays.asList("hello")));

                // Exported only after the failed lookup, so the same reference has to pick up the
                // new registration.
                DemoPrograms.export(provider, DemoPrograms.freePort(), new DefaultGenericService(), "M0001");
                Object reply = null;
                // Retries every 200 ms for up to five seconds; each failure is ignored and reply
                // stays null until a call succeeds.
                for (long end = System.currentTimeMillis() + 5000; reply == null && System.currentTimeMillis() < end; Thread.sleep(200)) {
                    try {
                        reply = early.$invoker("M0001", "1.0.0", "T0001", "1.0.0", Arrays.asList("hello"));
                    } catch (UndeclaredThrowableException notFoundYet) {
                    }
                }
                // String.valueOf lets a reply still null after five seconds fail the assertion
                // instead of throwing.
                assertTrue(String.valueOf(reply).contains("Hello GenericService"), String.valueOf(reply));
            } finally {
                consumer.destroy();
                provider.destroy();
            }
        }
    }

    @Test
    void aProviderExportedAgainAfterItsUnexportIsCalled() throws Exception {
        try (TestingServer server = DemoPrograms.zooKeeperWithScenarioNode()) {
            ProtocolConfig provider = DemoPrograms.protocol("providerDemo", server.getPort());
            ProtocolConfig consumer = DemoPrograms.protocol("consumerDemo", server.getPort());
            try {
                // Unexporting the registry's only service closes it; the second export needs a new one.
                DemoPrograms.export(provider, DemoPrograms.freePort(), new DefaultGenericService(), "M0001").destroy();
                DemoPrograms.export(provider, DemoPrograms.freePort(), new DefaultGenericService(), "M0001");

                // A fresh reference made after the second export must reach the re-exported
                // provider.
                Object reply = DemoPrograms.reference(consumer).$invoker("M0001", "1.0.0", "T0001", "1.0.0", Arrays.asList("hello"));
                assertTrue(reply.toString().contains("Hello GenericService"), reply.toString());
            } finally {
                consumer.destroy();
                provider.destroy();
            }
        }
    }

    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void theInteractiveConsumerAnswersAndStopsAtTheEndOfItsInput() throws Exception {
        // Saved so the finally block can put the real streams back.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // SingleTest reads this text from System.in, and the stream then ends, which lets main
        // return.
        System.setIn(new ByteArrayInputStream("hello^^^".getBytes(StandardCharsets.UTF_8)));
        // Autoflush, so everything printed is in the buffer by the time main returns.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            // Arguments: ZooKeeper address, service, service version, scenario, scenario version.
            SingleTest.main(new String[] { "127.0.0.1:" + zookeeper.getPort(), "M0001", "1.0.0", "T0001", "1.0.0" });
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        // The received reply line must carry the scenario T0001.
        assertTrue(printed.toString("UTF-8").contains("recv<<<<<<<<<<<<<<<<<<------------------method : [T0001]"));
    }
}
