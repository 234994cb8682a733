/*
 * Runs http providers and consumers in one JVM against an in-process ZooKeeper that serves as both
 * registry and configuration centre. start exports Calc, Twice and a generic Echo on one port,
 * plus a second M0021 provider on another port that answers every call with 503. Each test builds
 * a fresh consumer through consumer and calls through the registry. Every ProtocolConfig made by
 * protocol is kept so stop can destroy them before ZooKeeper closes. Tests run in @Order, and the
 * flow-control test goes last because the rule it writes stays in ZooKeeper for M0022.
 */
package cn.com.drabevia.asdk.remoting.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.drabevia.asdk.common.annotation.Scenario;
import cn.com.drabevia.asdk.common.annotation.Service;
import cn.com.drabevia.asdk.common.spring.util.concurrent.ListenableFuture;
import cn.com.drabevia.asdk.config.ConfigurationConfig;
import cn.com.drabevia.asdk.config.ProtocolConfig;
import cn.com.drabevia.asdk.remoting.ConsumerContext;
import cn.com.drabevia.asdk.remoting.abus.DemoPrograms;
import cn.com.drabevia.asdk.remoting.service.GenericService;
import cn.com.drabevia.asdk.remoting.web.client.AfeGenericReference;
import cn.com.drabevia.asdk.remoting.web.client.GenericRestOperations;
import cn.com.drabevia.asdk.remoting.web.client.HttpInvokeMetadata;

import feign.Param;
import feign.RequestLine;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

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
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Providers exported over protocol http in this JVM, with ZooKeeper as registry and centre, called
 * by the three kinds of consumer through the registry.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HttpProtocolEndToEndTest {

    /**
     * Covers four method shapes: a scenario-annotated single argument, two named int parameters,
     * no arguments, and an object argument returning a list.
     */
    @Service(service = "M0021", version = "1.0.0")
    public interface Calc {
        @RequestLine("POST")
        @Scenario("Q0001")
        String greet(String name);

        @RequestLine("POST")
        int add(@Param("a") int a, @Param("b") int b);

        @RequestLine("POST")
        String ping();

        @RequestLine("POST")
        List<String> label(Point point);
    }

    /**
     * Carried as the argument of label; its name and x come back as the two list entries.
     */
    public static class Point {
        public int x;
        public String name;
    }

    /**
     * A second service, exported on the same port as Calc.
     */
    @Service(service = "M0022", version = "1.0.0")
    public interface Twice {
        @RequestLine("POST")
        String twice(String text);
    }

    public static class CalcImpl implements Calc {
        public String greet(String name) {
            return "hello " + name;
        }

        public int add(int a, int b) {
            return a + b;
        }

        public String ping() {
            return "pong";
        }

        public List<String> label(Point point) {
            return Arrays.asList(point.name, String.valueOf(point.x));
        }
    }

    public static class TwiceImpl implements Twice {
        public String twice(String text) {
            return text + text;
        }
    }

    /** A generic provider answering with the header X-Demo, the query and the body it got. */
    public static class Echo implements GenericService {
        /**
         * params[0] holds the request headers, params[1] the query and params[2] the body bytes; a
         * GET with X-Demo d1 and no body gives "d1 {q=[a b], r=[x==]} " with a trailing space.
         */
        public Object $invoke(String service, String version, String scenario, String scenarioVersion,
                List<Object> params, Map<String, Object> attachment) {
            return ((HttpHeaders) params.get(0)).getFirst("X-Demo") + " " + params.get(1) + " "
                    + new String((byte[]) params.get(2), StandardCharsets.UTF_8);
        }
    }

    /** A generic provider answering every call with 503. */
    public static class Busy implements GenericService {
        public Object $invoke(String service, String version, String scenario, String scenarioVersion,
                List<Object> params, Map<String, Object> attachment) {
            // Returns an HttpResponse with status 503 and body busy instead of throwing, so the
            // consumer sees an HTTP status.
            return new HttpResponse(HttpStatus.SERVICE_UNAVAILABLE, null, "busy".getBytes());
        }
    }

    /**
     * In-process ZooKeeper shared by every test, started in start and closed in stop.
     */
    private static TestingServer zookeeper;
    private static List<ProtocolConfig> protocols = new ArrayList<>();

    /**
     * Each call builds its own centre configuration pointing at the test ZooKeeper and records the
     * protocol for teardown.
     */
    private static ProtocolConfig protocol(String application) {
        ConfigurationConfig centre = new ConfigurationConfig();
        server.LoopServerTest.initConfigurationConfig(centre, "127.0.0.1", zookeeper.getPort());
        ProtocolConfig protocol = DemoPrograms.protocol(application, zookeeper.getPort());
        protocol.setConfiguration(centre);
        protocols.add(protocol);
        return protocol;
    }

    @BeforeAll
    static void start() throws Exception {
        // Points user.home at a fresh temporary directory, so anything kept under the home
        // directory starts empty for this run.
        System.setProperty("user.home", Files.createTempDirectory("asdk-home").toString());
        // The ZooKeeper is prepared with a scenario node before any protocol is built on it.
        zookeeper = DemoPrograms.zooKeeperWithScenarioNode();
        ProtocolConfig provider = protocol("providerDemo");
        // Calc, Twice and Echo share one port, which lets the first test reach a second service on
        // that port.
        int port = DemoPrograms.freePort();
        DemoPrograms.export(provider, port, new CalcImpl(), "M0021", "http");
        DemoPrograms.export(provider, port, new TwiceImpl(), "M0022", "http");
        DemoPrograms.export(provider, port, new Echo(), "M0001", "http");
        // A second provider of M0021 that answers every call with 503.
        DemoPrograms.export(provider, DemoPrograms.freePort(), new Busy(), "M0021", "http");
    }

    @AfterAll
    static void stop() throws Exception {
        for (ProtocolConfig protocol : protocols) {
            protocol.destroy();
        }
        zookeeper.close();
    }

    /**
     * Each consumer gets a new protocol named consumerHttp, added to protocols like the
     * provider's.
     */
    private static <T> T consumer(Class<T> type, String service, boolean async) {
        return DemoPrograms.reference(protocol("consumerHttp"), type, service, async, "http");
    }

    @Test
    @Order(1)
    void aTypedConsumerCallsEachKindOfMethodAndASecondServiceOnThePort() {
        Calc calc = consumer(Calc.class, "M0021", false);
        Point point = new Point();
        point.x = 7;
        point.name = "seven";

        assertEquals("hello bob", calc.greet("bob"));
        assertEquals(5, calc.add(2, 3));
        assertEquals("pong", calc.ping());
        assertEquals(Arrays.asList("seven", "7"), calc.label(point));
        assertEquals("abab", consumer(Twice.class, "M0022", false).twice("ab"));
    }

    @Test
    @Order(2)
    void callsAnswered503AreRetriedOnTheOtherProvider() {
        // Six pings may land on either M0021 provider; every call answers pong only if a 503 from
        // Busy is retried on CalcImpl.
        Calc calc = consumer(Calc.class, "M0021", false);
        for (int i = 0; i < 6; i++) {
            assertEquals("pong", calc.ping());
        }
    }

    @Test
    @Order(3)
    void theGenericRestConsumerSendsHeadersQueryAndBody() throws Exception {
        GenericRestOperations rest = consumer(GenericRestOperations.class, "M0001", false);
        Map<String, String> headers = Collections.singletonMap("X-Demo", "d1");
        // The host part carries service, version, scenario and scenario version separated by !;
        // the query decodes to q = a b and r = x==, as the Echo reply shows.
        URI uri = new URI("http://M0001!1.0.0!T0001!1.0.0/M0001/T0001/x?q=a%20b&r=x%3D%3D");

        // The GET has no body, so Echo's reply ends in a space.
        assertEquals("d1 {q=[a b], r=[x==]} ", rest.getForObject(uri, headers, String.class));
        Map<String, String> quoted = new LinkedHashMap<>(headers);
        // The body must still reach Echo intact when the charset value in Content-Type is quoted.
        quoted.put("Content-Type", "text/plain; charset=\"UTF-8\"");
        ResponseEntity<String> posted = rest.postForEntity(uri, quoted, "body-1", String.class);
        assertEquals("d1 {q=[a b], r=[x==]} body-1", posted.getBody());
    }

    @Test
    @Order(4)
    void theMetadataConsumerSendsParametersHeadersAndBody() throws Exception {
        AfeGenericReference reference = consumer(AfeGenericReference.class, "M0001", false);
        HttpInvokeMetadata metadata = new HttpInvokeMetadata();
        metadata.setServiceName("M0001");
        metadata.setScenarioName("T0001");
        metadata.setInvokeUrl("/M0001/T0001/z");
        metadata.setMethod("POST");
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("k", "v");
        metadata.setParamsMap(params);
        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        headers.put("X-Demo", "afe");
        metadata.setHeaders(headers);
        metadata.setEncoding("UTF-8");
        metadata.setBody("afe-body".getBytes(StandardCharsets.UTF_8));

        byte[] reply = reference.invoke(metadata);
        // The parameter k arrives as the query, and the header and body are echoed back.
        assertEquals("afe {k=[v]} afe-body", new String(reply, StandardCharsets.UTF_8));
    }

    @Test
    @Order(5)
    void asyncCallsAreAnsweredThroughTheListenerAndTheFuture() throws Exception {
        Twice twice = consumer(Twice.class, "M0022", true);
        BlockingQueue<Object> answers = new ArrayBlockingQueue<>(1);
        // The listener pushes the async result value into a one-slot queue that the test polls.
        ConsumerContext.getContext().setAsynListener(result -> answers.add(result.getValue()));
        // The call itself returns null, or the answer when it has already arrived.
        twice.twice("ab");
        // Waits up to ten seconds for the listener instead of relying on the call's return value.
        assertEquals("abab", answers.poll(10, TimeUnit.SECONDS));

        GenericRestOperations rest = consumer(GenericRestOperations.class, "M0001", false);
        // The future form of the generic consumer sends no query and no body, so Echo answers a1,
        // an empty map and a trailing space.
        ListenableFuture<ResponseEntity<String>> future = rest.getForEntityAsync(
                new URI("http://M0001!1.0.0!T0001!1.0.0/M0001/T0001/y"), Collections.singletonMap("X-Demo", "a1"), String.class);
        assertEquals("a1 {} ", future.get(10, TimeUnit.SECONDS).getBody());
    }

    /**
     * Runs last because the flow-control rule it writes for M0022 is never removed.
     */
    @Test
    @Order(6)
    void aFlowControlRefusalArrivesAs429WithTheSdkCode() throws Exception {
        try (CuratorFramework client = CuratorFrameworkFactory.newClient(zookeeper.getConnectString(), new RetryOneTime(100))) {
            client.start();
            // Writes a percent-encoded flow-control rule for M0022 version 1.0.0, with maxflow 1
            // and strategy tps, under the centre's configs path.
            client.create().creatingParentsIfNeeded().forPath("/agree/services/M0022/1.0.0/configs/flowcontrol/whole/"
                    + "serviceflowcontrol%3A%2F%2Fmaxflow%3D1%26strategy%3Dtps%26useable%3Dtrue");
        }
        Twice twice = consumer(Twice.class, "M0022", false);
        HttpClientErrorException refused = null;
        // The rule can only take effect once the provider has picked up the new node, so calls
        // repeat until one is refused or 30 seconds pass.
        for (long end = System.currentTimeMillis() + 30000; refused == null && System.currentTimeMillis() < end; ) {
            try {
                twice.twice("x");
            } catch (RuntimeException e) {
                Throwable cause = e;
                // Walks the cause chain to an HttpClientErrorException; any other failure leaves
                // refused null and the loop goes on.
                while (cause != null && !(cause instanceof HttpClientErrorException)) {
                    cause = cause.getCause();
                }
                refused = (HttpClientErrorException) cause;
            }
        }
        assertEquals(HttpStatus.TOO_MANY_REQUESTS, refused.getStatusCode());
        // The refusal body must carry SDK error code DK1558; the body becomes the failure message
        // if it does not.
        assertTrue(refused.getResponseBodyAsString().contains("\"errorCode\":\"DK1558\""), refused.getResponseBodyAsString());
    }
}
