/*
 * Tests the tracer that SleuthInvoker sets up from sleuth parameters in its invoker's URI. The
 * tests cover span creation and nesting, sampling, a global sleuth node, propagation through each
 * injector and extractor pair, and reporting to a Zipkin-style HTTP endpoint. The invoker and
 * tracer helpers build a provider URI for application providerDemo and service M0001 with the
 * given pairs appended. They wrap a proxied invoker that answers only getURI and return the
 * SleuthInvoker or its tracer. The current span carries over between tracers built here, as the
 * removeSpan calls on fresh tracers show, so tests remove the spans they leave and
 * forgetCurrentSpan clears any that remain after each test.
 */
package cn.com.drabevia.asdk.remoting.protocol.invoker;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.sleuth.Span;
import cn.com.drabevia.asdk.core.sleuth.Tracer;
import cn.com.drabevia.asdk.sleuth.CommonSpanTextMap;
import cn.com.drabevia.asdk.sleuth.SpanExtractor;
import cn.com.drabevia.asdk.sleuth.SpanInjector;
import cn.com.drabevia.asdk.sleuth.abus.ABusSpanExtractor;
import cn.com.drabevia.asdk.sleuth.abus.ABusSpanInjector;
import cn.com.drabevia.asdk.sleuth.http.HttpSpanExtractor;
import cn.com.drabevia.asdk.sleuth.http.HttpSpanInjector;
import cn.com.drabevia.asdk.sleuth.natives.NativeSpanExtractor;
import cn.com.drabevia.asdk.sleuth.natives.NativeSpanInjector;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Tracing as a protocol's invoker sets it up from the sleuth parameters of its URI.
 */
class SleuthInvokerTest {

    private static Tracer tracer(String... sleuthParameters) {
        return invoker(sleuthParameters).tracer();
    }

    private static SleuthInvoker<Object, DefaultContext> invoker(String... sleuthParameters) {
        // The four fixed entries come first and the sleuth parameters follow as alternating keys
        // and values, e.g. sleuth.sampler, always lands in pairs[4] and pairs[5].
        String[] pairs = new String[sleuthParameters.length + 4];
        pairs[0] = "application";
        pairs[1] = "providerDemo";
        pairs[2] = "service";
        pairs[3] = "M0001";
        System.arraycopy(sleuthParameters, 0, pairs, 4, sleuthParameters.length);
        URI uri = new URI("provider", "abus", "127.0.0.1", 20880, pairs);
        @SuppressWarnings("unchecked")
        Invoker<Object, DefaultContext> invoker = (Invoker<Object, DefaultContext>) Proxy.newProxyInstance(
                Invoker.class.getClassLoader(), new Class<?>[] { Invoker.class },
                (p, m, args) -> m.getName().equals("getURI") ? uri : null);
        return new SleuthInvoker<>(invoker);
    }

    @AfterEach
    void forgetCurrentSpan() {
        // A tracer with no sleuth parameters is enough to reach the current span; the null check
        // covers a tracer that was not built.
        Tracer tracer = tracer();
        if (tracer != null) {
            tracer.removeSpan();
        }
    }

    @Test
    void tracerCreatesContinuesAndClosesSpansKeepingTraceAndParentIds() {
        // With sampler always, the first span is exportable and becomes the current span.
        Tracer tracer = tracer("sleuth.sampler", "always");
        Span root = tracer.createSpan("T0001");
        assertTrue(root.isExportable());
        assertSame(root, tracer.getCurrentSpan());

        // Created while root is current, so it joins root's trace, has root's span id as its first
        // parent and gets an id of its own.
        Span child = tracer.createSpan("downstream");
        assertEquals(root.getTraceId(), child.getTraceId());
        assertEquals(root.getSpanId(), (long) child.getParents().get(0));
        assertNotEquals(root.getSpanId(), child.getSpanId());

        // Given ids start a span in that trace, as the caller's child.
        tracer.removeSpan();
        // Ids are hex strings: 00000000000000ab gives trace id 0xab and 00000000000000cd becomes
        // the parent.
        Span given = tracer.createSpan("T0001", "00000000000000ab", "00000000000000cd");
        assertEquals(0xabL, given.getTraceId());
        assertEquals(0xcdL, (long) given.getParents().get(0));

        // root is made current again before child is continued, so closing child hands back root
        // as the current span.
        tracer.setCurrentSpan(root);
        Span continued = tracer.continueSpan(child);
        assertSame(child, continued);
        assertSame(root, tracer.close(child));
        assertTrue(child.getEnd() > child.getBegin());
        assertSame(root, tracer.getCurrentSpan());
        // root has no parent, so closing it leaves no current span and tracing stops.
        assertNull(tracer.close(root));
        assertFalse(tracer.isTracing());
    }

    @Test
    void aGlobalSleuthNodeTakesOverOnlyWhereItApplies() {
        SleuthInvoker<Object, DefaultContext> invoker = invoker("sleuth.sampler", "always");
        // A null node leaves the URI's sampler always in force.
        invoker.updateSleuthConfig(null);
        assertTrue(invoker.tracer().createSpan("empty").isExportable());
        invoker.tracer().removeSpan();
        // A node scoped to another system leaves this invoker's sampler in place, even for a span
        // named after that system; scope ALL applies here, so never wins.
        invoker.updateSleuthConfig("sleuth://sampler=never&scope=otherSystem");
        assertTrue(invoker.tracer().createSpan("otherSystem").isExportable());
        invoker.tracer().removeSpan();
        invoker.updateSleuthConfig("sleuth://sampler=never&scope=ALL");
        assertFalse(invoker.tracer().createSpan("all").isExportable());
        invoker.tracer().removeSpan();
    }

    @Test
    void samplerDecidesWhetherNewTracesAreExported() {
        assertTrue(tracer("sleuth.sampler", "always").createSpan("a").isExportable());
        // A fresh tracer without parameters removes the span the previous tracer left, and its
        // default sampler exports nothing.
        tracer().removeSpan();
        assertFalse(tracer().createSpan("b").isExportable());
        tracer().removeSpan();

        // 0.3 over 100 new traces must export exactly 30, so the check relies on the sampler
        // giving that exact count.
        Tracer percentage = tracer("sleuth.sampler", "percentage", "sleuth.percentage", "0.3");
        int exported = 0;
        for (int i = 0; i < 100; i++) {
            Span span = percentage.createSpan("p" + i);
            exported += span.isExportable() ? 1 : 0;
            // Each span is closed, so the next createSpan starts a new trace rather than a child.
            percentage.close(span);
        }
        assertEquals(30, exported);
        // sleuth.enable false yields no tracer at all.
        assertNull(tracer("sleuth.enable", "false"));
    }

    @Test
    void spanInjectedByEachInjectorIsJoinedByItsExtractor() {
        // traceid128 true gives a longer trace id, which the round trip must keep, compared
        // through traceIdString.
        Tracer tracer = tracer("sleuth.sampler", "always", "sleuth.traceid128", "true");
        // This first span makes the next one its child, so the parent list the extractors must
        // carry is not empty.
        tracer.createSpan("T0001");
        Span span = tracer.createSpan("T0001");
        SpanInjector[] injectors = { new ABusSpanInjector(), new NativeSpanInjector(), new HttpSpanInjector() };
        SpanExtractor[] extractors = { new ABusSpanExtractor(), new NativeSpanExtractor(),
                new HttpSpanExtractor(Pattern.compile("/health")) };
        for (int i = 0; i < injectors.length; i++) {
            // Each pair gets its own empty map, so one injector's keys cannot help another
            // extractor.
            Map<String, String> attachments = new HashMap<>();
            injectors[i].inject(span, new CommonSpanTextMap(attachments));
            Span joined = extractors[i].joinTrace(new CommonSpanTextMap(attachments));
            assertEquals(span, joined);
            assertEquals(span.traceIdString(), joined.traceIdString());
            assertEquals(span.getParents(), joined.getParents());
            assertEquals("T0001", joined.getName());
            assertTrue(joined.isRemote());
            assertTrue(joined.isExportable());
        }

        Map<String, String> attachments = new HashMap<>();
        new HttpSpanInjector().inject(span, new CommonSpanTextMap(attachments));
        // /health matches the extractor's pattern, so the span joined from this request is not
        // exported.
        attachments.put("X-Span-Uri", "/health");
        assertFalse(new HttpSpanExtractor(Pattern.compile("/health")).joinTrace(new CommonSpanTextMap(attachments))
                .isExportable());
        // A trace id that is not hex makes the abus extractor return null, as does a map with no
        // trace entries.
        attachments.put(Span.TRACE_ID_NAME, "not-hex");
        assertNull(new ABusSpanExtractor().joinTrace(new CommonSpanTextMap(attachments)));
        assertNull(new ABusSpanExtractor().joinTrace(new CommonSpanTextMap(new HashMap<>())));
    }

    @Test
    void zipkinReporterPostsClosedSpansToTheServer() throws Exception {
        BlockingQueue<String> posts = new ArrayBlockingQueue<>(10);
        // Port 0 picks a free port; the handler records the method, path and body of each request
        // and answers 202 with no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            posts.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + body.toString(StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(202, -1);
            exchange.close();
        });
        server.start();
        try {
            // sleuth.report true, with the ip and port of the local server, sends closed spans
            // there.
            Tracer tracer = tracer("sleuth.sampler", "always", "sleuth.report", "true", "sleuth.ip", "127.0.0.1",
                    "sleuth.port", String.valueOf(server.getAddress().getPort()));
            Span span = tracer.createSpan("T0001");
            span.logEvent("cs");
            span.tag("abus.host", "127.0.0.1");
            span.setRemoteEndPoint("providerDemo", "127.0.0.2", "20880");
            tracer.close(span);
            // The server keeps running until the finally block, so posts from the destroyed
            // reporter can still arrive during the poll below.
            tracer.getSpanReporter().destroy();

            // An empty list may come first: the reporter checks the sender that way.
            String post = posts.poll(10, TimeUnit.SECONDS);
            while (post != null && post.endsWith(" []")) {
                post = posts.poll(10, TimeUnit.SECONDS);
            }
            assertNotNull(post);
            assertTrue(post.startsWith("POST /api/v2/spans ["), post);
            assertTrue(post.contains("\"traceId\":\"" + span.traceIdString() + "\""), post);
            // Names arrive in lower case: T0001 becomes t0001, M0001 becomes m0001 and
            // providerDemo becomes providerdemo.
            assertTrue(post.contains("\"name\":\"t0001\""), post);
            // The span logged the cs event, and the local endpoint is taken from the invoker URI's
            // address and port 20880.
            assertTrue(post.contains("\"kind\":\"CLIENT\""), post);
            assertTrue(post.contains("\"localEndpoint\":{\"serviceName\":\"m0001\",\"ipv4\":\"127.0.0.1\",\"port\":20880}"), post);
            assertTrue(post.contains("\"remoteEndpoint\":{\"serviceName\":\"providerdemo\",\"ipv4\":\"127.0.0.2\""), post);
            assertTrue(post.contains("\"tags\":{\"abus.host\":\"127.0.0.1\"}"), post);
        } finally {
            server.stop(0);
        }
    }
}
