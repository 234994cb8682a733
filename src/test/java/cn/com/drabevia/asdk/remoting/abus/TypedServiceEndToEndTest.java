package cn.com.drabevia.asdk.remoting.abus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.drabevia.asdk.common.annotation.Scenario;
import cn.com.drabevia.asdk.common.annotation.Service;
import cn.com.drabevia.asdk.config.ConfigurationConfig;
import cn.com.drabevia.asdk.config.ProtocolConfig;
import cn.com.drabevia.asdk.config.SleuthConfig;
import cn.com.drabevia.asdk.remoting.ConsumerContext;

import server.LoopServerTest;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A typed provider and typed consumers, set up with the programs' own init methods, over abus with
 * ZooKeeper as registry and configuration centre; the consumer reports its spans to a stand-in
 * for Zipkin's span endpoint.
 */
class TypedServiceEndToEndTest {

    /**
     * greet is bound to scenario Q0001 and add has no scenario annotation; the reported span names
     * are q0001 and add.
     */
    @Service(service = "M0020", version = "1.0.0")
    public interface Calc {
        @Scenario("Q0001")
        String greet(String name);

        int add(int a, int b);
    }

    public static class CalcImpl implements Calc {
        public String greet(String name) {
            return "hello " + name;
        }

        public int add(int a, int b) {
            return a + b;
        }
    }

    private static TestingServer zookeeper;
    private static HttpServer zipkin;
    /**
     * Holds up to 100 bodies; add throws once the queue is full.
     */
    private static BlockingQueue<String> posts = new ArrayBlockingQueue<>(100);
    private static ProtocolConfig provider;

    @BeforeAll
    static void start() throws Exception {
        // Points user.home at a fresh temporary directory for the rest of this JVM.
        System.setProperty("user.home", Files.createTempDirectory("asdk-home").toString());
        zookeeper = new TestingServer(true);
        // Port 0; the actual port is read back through getAddress when building each tracing
        // config.
        zipkin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        zipkin.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                posts.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            // 202 with a length of -1 sends no response body.
            exchange.sendResponseHeaders(202, -1);
            exchange.close();
        });
        zipkin.start();
        // The provider does not report spans; only consumers given true do.
        provider = protocol("providerCalc", false);
        DemoPrograms.export(provider, DemoPrograms.freePort(), new CalcImpl(), "M0020");
    }

    private static ProtocolConfig protocol(String application, boolean report) {
        SleuthConfig sleuth = new SleuthConfig();
        ConfigurationConfig configuration = new ConfigurationConfig();
        LoopServerTest.initConfigurationConfig(configuration, "127.0.0.1", zookeeper.getPort());
        LoopServerTest.initSleuthConfig(sleuth, "127.0.0.1", String.valueOf(zipkin.getAddress().getPort()), true,
                false, true, report);
        // The base protocol's tracing config is replaced on the next line.
        ProtocolConfig protocol = DemoPrograms.protocol(application, zookeeper.getPort());
        protocol.setSleuthConfig(sleuth);
        protocol.setConfiguration(configuration);
        return protocol;
    }

    @AfterAll
    static void stop() throws Exception {
        provider.destroy();
        zipkin.stop(0);
        zookeeper.close();
    }

    @Test
    void callsTheRenamedScenarioAndReportsBothClientSpansWhenDestroyedRightAfter() throws Exception {
        ProtocolConfig protocol = protocol("consumerCalc", true);
        Calc calc = DemoPrograms.reference(protocol, Calc.class, "M0020", false);

        assertEquals("hello bob", calc.greet("bob"));
        assertEquals(5, calc.add(2, 3));
        protocol.destroy();

        // Destroying flushes what is queued, so both spans have arrived once it returns.
        StringBuilder reported = new StringBuilder();
        // Drains without waiting, so the spans must already be queued when destroy returns.
        for (String post = posts.poll(); post != null; post = posts.poll()) {
            reported.append(post);
        }
        // (?s) lets .* match across line breaks in the posted bodies.
        assertTrue(reported.toString().matches("(?s).*\"kind\":\"CLIENT\",\"name\":\"q0001\".*"), reported.toString());
        assertTrue(reported.toString().matches("(?s).*\"kind\":\"CLIENT\",\"name\":\"add\".*"), reported.toString());
    }

    @Test
    void anAsyncCallOfAnIntMethodIsAnsweredThroughItsListener() throws Exception {
        ProtocolConfig protocol = protocol("consumerCalcAsync", false);
        Calc calc = DemoPrograms.reference(protocol, Calc.class, "M0020", true);
        BlockingQueue<Object> answers = new ArrayBlockingQueue<>(1);
        // The listener puts each async result's value into the queue.
        ConsumerContext.getContext().setAsynListener(result -> answers.add(result.getValue()));

        // The async call returns 0, the default for int, at once; the real sum, 5, comes through
        // the listener within ten seconds.
        assertEquals(0, calc.add(2, 3));
        assertEquals(5, answers.poll(10, TimeUnit.SECONDS));
        protocol.destroy();
    }
}
