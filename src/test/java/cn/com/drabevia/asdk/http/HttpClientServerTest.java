/*
 * Runs an in-process Netty4Server on a free local port with two handlers. One echoes the method,
 * the X-Test header and the body, and tags the reply with its server id; the other always throws.
 * Calls reach it through the SDK's blocking and async templates, a Feign client spread over
 * several URLs, and a per-URI pool of request factories. The static server, factory and templates
 * are built once in start and torn down in stop. clear resets the static request headers and the
 * recorded response after each test, so one test's X-Test value or response cannot leak into the
 * next.
 */
package cn.com.drabevia.asdk.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.com.drabevia.asdk.common.spring.util.concurrent.ListenableFutureCallback;
import cn.com.drabevia.asdk.http.client.Netty4ClientHttpRequestFactory;
import cn.com.drabevia.asdk.http.client.rest.AsyncRestTemplate;
import cn.com.drabevia.asdk.http.client.rest.RestTemplate;
import cn.com.drabevia.asdk.http.client.rest.support.ThreadLocalResponse;
import cn.com.drabevia.asdk.http.server.web.WebHandler;
import cn.com.drabevia.asdk.http.server.web.adapter.SimpleHandlerAdapter;
import cn.com.drabevia.asdk.http.server.web.mapping.DynamicUrlHandlerMapping;
import cn.com.drabevia.asdk.http.server.web.support.netty.Netty4Server;

import cn.com.drabevia.asdk.http.client.feign.RestFeign;
import cn.com.drabevia.asdk.http.client.feign.TargetComposite;
import cn.com.drabevia.asdk.http.client.support.PooledAsyncHttpRequestFactory;
import cn.com.drabevia.asdk.http.client.support.refs.AbstractReferencePool.Reference;
import cn.com.drabevia.asdk.http.client.support.refs.ObjectOperator;
import cn.com.drabevia.asdk.http.client.support.refs.OperationException;
import feign.RequestLine;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.AsyncClientHttpRequest;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.StreamUtils;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;

/**
 * A Netty4Server with a handler mapping on 127.0.0.1, called with the SDK's RestTemplate and
 * AsyncRestTemplate over the SDK's Netty request factory.
 */
class HttpClientServerTest {

    private static Netty4Server server;
    private static Netty4ClientHttpRequestFactory factory;
    private static RestTemplate rest;
    private static AsyncRestTemplate async;
    /**
     * The server URI as text; every request URL is made by appending a path to it.
     */
    private static String base;

    /**
     * Builds a server with its own mapping. The id is sent back as X-Server, so a test can tell
     * which of several servers answered.
     */
    private static Netty4Server server(String id) throws Exception {
        DynamicUrlHandlerMapping mapping = new DynamicUrlHandlerMapping();
        // The reply body is the method, a space, the X-Test header (null when absent), a space and
        // the request body. This is why a plain GET reads "GET null " with a trailing space.
        WebHandler echo = exchange -> {
            try {
                String body = new String(StreamUtils.copyToByteArray(exchange.getRequest().getBody()));
                exchange.getResponse().getHeaders().add("X-Echo", exchange.getRequest().getMethodValue());
                exchange.getResponse().getHeaders().add("X-Server", id);
                exchange.getResponse().getBody().write((exchange.getRequest().getMethodValue() + " "
                        + exchange.getRequest().getHeaders().getFirst("X-Test") + " " + body).getBytes());
                exchange.getResponse().close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
        mapping.register("/svc/echo", echo);
        // Every call to /svc/boom throws; the tests expect it to reach the client as status 500
        // with the body Internal Server Error.
        mapping.register("/svc/boom", exchange -> {
            throw new IllegalStateException("boom");
        });
        int port;
        // Binding port 0 lets the OS pick a free port. The socket is closed straight away so the
        // server can bind that same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Netty4Server server = new Netty4Server(URI.create("http://127.0.0.1:" + port), mapping,
                new SimpleHandlerAdapter(), new HashMap<>());
        server.start();
        return server;
    }

    @BeforeAll
    static void start() throws Exception {
        server = server("A");
        base = server.getUri().toString();

        // One client factory serves both templates, and it is started before either template is
        // built on it.
        factory = new Netty4ClientHttpRequestFactory();
        factory.setConnectTimeout(5000);
        factory.setReadTimeout(5000);
        factory.start();
        rest = new RestTemplate(factory);
        async = new AsyncRestTemplate(factory, rest);
        rest.start();
    }

    @AfterAll
    static void stop() throws Exception {
        rest.destroy();
        server.destroy();
    }

    @AfterEach
    void clear() {
        // setHeaders is static, so without this reset the X-Test value set by one test would still
        // be present in later ones.
        RestTemplate.setHeaders(null);
        ThreadLocalResponse.reset();
    }

    /**
     * Sets X-Test for all requests made through the templates until clear runs.
     */
    private static void header(String value) {
        LinkedMultiValueMap<String, String> headers = new LinkedMultiValueMap<>();
        headers.add("X-Test", value);
        RestTemplate.setHeaders(headers);
    }

    @Test
    void serverAnswersGetAndPostAndUnknownPathIs404() {
        // No header has been set, so the echo shows null for X-Test.
        assertEquals("GET null ", rest.getForObject(base + "/svc/echo", String.class));
        ResponseEntity<String> post = rest.exchange(URI.create(base + "/svc/echo"), HttpMethod.POST,
                new HttpEntity<>("hi"), String.class);
        assertEquals(200, post.getStatusCodeValue());
        assertEquals("POST null hi", post.getBody());
        // An unmapped path gives 404, which RestTemplate raises as HttpClientErrorException.
        HttpClientErrorException notFound = assertThrows(HttpClientErrorException.class,
                () -> rest.getForObject(base + "/nothing", String.class));
        assertEquals(HttpStatus.NOT_FOUND, notFound.getStatusCode());
    }

    @Test
    void restTemplateSendsThreadHeadersAndRecordsResponse() {
        header("sync");
        assertEquals("GET sync ", rest.getForObject(base + "/svc/echo", String.class));
        // localRsp returns the last response recorded for this thread. Its X-Echo header shows
        // which call recorded it.
        assertEquals("GET", ThreadLocalResponse.localRsp().getHeaders().getFirst("X-Echo"));
        ResponseEntity<String> post = rest.exchange(URI.create(base + "/svc/echo"), HttpMethod.POST,
                new HttpEntity<>("hi"), String.class);
        assertEquals("POST sync hi", post.getBody());
        assertEquals("POST", ThreadLocalResponse.localRsp().getHeaders().getFirst("X-Echo"));
    }

    @Test
    void asyncRestTemplateRecordsResponseOnCallbackThread() throws Exception {
        header("async");
        // The callback completes this CompletableFuture so the test thread can wait for the
        // callback's result, including any failure.
        CompletableFuture<String> done = new CompletableFuture<>();
        async.postForEntity(base + "/svc/echo", new HttpEntity<>("hi"), String.class)
                .addCallback(new ListenableFutureCallback<ResponseEntity<String>>() {
                    public void onSuccess(ResponseEntity<String> result) {
                        // localRsp is read inside onSuccess, so the response must be recorded for
                        // the thread that runs the callback.
                        done.complete(result.getBody() + "|" + ThreadLocalResponse.localRsp().getHeaders().getFirst("X-Echo"));
                    }

                    public void onFailure(Throwable ex) {
                        done.completeExceptionally(ex);
                    }
                });
        assertEquals("POST async hi|POST", done.get(10, TimeUnit.SECONDS));

        // After this reset, the X-Echo value read below can only have been recorded on this thread
        // by the async GET, not left over from the POST.
        ThreadLocalResponse.reset();
        assertEquals("GET async ", async.getForEntity(base + "/svc/echo", String.class).get(10, TimeUnit.SECONDS).getBody());
        assertEquals("GET", ThreadLocalResponse.localRsp().getHeaders().getFirst("X-Echo"));
    }

    @Test
    void serverErrorIsSpringsBaseException() throws Exception {
        HttpServerErrorException sync = assertThrows(HttpServerErrorException.class,
                () -> rest.getForObject(base + "/svc/boom", String.class));
        // The class is compared exactly because assertThrows also accepts subclasses.
        assertEquals(HttpServerErrorException.class, sync.getClass());
        assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, sync.getStatusCode());
        // A failed call still records its response for the thread.
        assertEquals(500, ThreadLocalResponse.localRsp().getRawStatusCode());
        assertEquals("Internal Server Error", sync.getResponseBodyAsString());
        ExecutionException failed = assertThrows(ExecutionException.class,
                () -> async.getForEntity(base + "/svc/boom", String.class).get(10, TimeUnit.SECONDS));
        // The async path fails with the same exception type, wrapped by the future's get.
        assertEquals(HttpServerErrorException.class, failed.getCause().getClass());
    }

    /**
     * Feign contract for the echo path. Only paths appear here because the base URL comes from the
     * target.
     */
    public interface Echo {
        @RequestLine("GET /svc/echo")
        String get();

        @RequestLine("POST /svc/echo")
        String post(List<Integer> numbers);
    }

    @Test
    void feignClientTakesTheUrlsInTurn() throws Exception {
        Netty4Server second = server("B");
        try {
            TargetComposite<Echo> target = new TargetComposite<>(Echo.class, "echo");
            // The target holds the two servers' URLs in the order A, then B.
            target.reset(new String[] {base, second.getUri().toString()});
            Echo echo = RestFeign.builder().restTemplate(rest).target(target);
            StringBuilder servers = new StringBuilder();
            // Three GETs give X-Server values A, B, A, so afterwards target.url() points at the
            // second server and the next call, the POST, goes to B.
            for (int i = 0; i < 3; i++) {
                assertEquals("GET null ", echo.get());
                servers.append(ThreadLocalResponse.localRsp().getHeaders().getFirst("X-Server"));
            }
            assertEquals("ABA", servers.toString());
            assertEquals(second.getUri().toString(), target.url());
            // The list is written as the body [1,2], which the echo returns after the method and
            // the absent header.
            assertEquals("POST null [1,2]", echo.post(Arrays.asList(1, 2)));
            assertEquals("B", ThreadLocalResponse.localRsp().getHeaders().getFirst("X-Server"));
        } finally {
            second.destroy();
        }
    }

    /** A pool of request factories per URI, as a user of the library writes it. */
    static class PooledFactories extends PooledAsyncHttpRequestFactory<Netty4ClientHttpRequestFactory> {
        /**
         * Every factory the operator creates or destroys is recorded, so the test can compare the
         * two sets after shutdown.
         */
        final List<Netty4ClientHttpRequestFactory> created = new ArrayList<>();
        final List<Netty4ClientHttpRequestFactory> destroyed = new ArrayList<>();

        /**
         * The returned request delegates each call to the pooled factory's own request. It also
         * calls obj.close() once execute ends, whether it succeeds or fails, so the factory stays
         * borrowed from creation until execution is over.
         */
        protected ClientHttpRequest _createRequest(Reference<Netty4ClientHttpRequestFactory> obj, URI uri,
                HttpMethod httpMethod) throws IOException {
            ClientHttpRequest request = obj.channel().createRequest(uri, httpMethod);
            return new ClientHttpRequest() {
                public ClientHttpResponse execute() throws IOException {
                    try {
                        return request.execute();
                    } finally {
                        obj.close();
                    }
                }

                public OutputStream getBody() throws IOException {
                    return request.getBody();
                }

                public String getMethodValue() {
                    return request.getMethodValue();
                }

                public URI getURI() {
                    return request.getURI();
                }

                public HttpHeaders getHeaders() {
                    return request.getHeaders();
                }
            };
        }

        protected AsyncClientHttpRequest _createAsyncRequest(Reference<Netty4ClientHttpRequestFactory> obj, URI uri,
                HttpMethod httpMethod) throws IOException {
            return obj.channel().createAsyncRequest(uri, httpMethod);
        }

        /**
         * Tells the pool how to create, keep, check and end a factory for a URI. create starts
         * each new factory and turns a start failure into OperationException.
         */
        protected ObjectOperator<Netty4ClientHttpRequestFactory, URI> newOpeartor() {
            return new ObjectOperator<Netty4ClientHttpRequestFactory, URI>() {
                public Netty4ClientHttpRequestFactory create(URI uri) throws OperationException {
                    Netty4ClientHttpRequestFactory one = new Netty4ClientHttpRequestFactory();
                    try {
                        one.start();
                    } catch (Exception e) {
                        throw new OperationException(e.getMessage(), e);
                    }
                    created.add(one);
                    return one;
                }

                public boolean retain(Netty4ClientHttpRequestFactory one) {
                    return true;
                }

                // The factory is recorded before destroy is attempted, so destroyed lists it even
                // if destroy is interrupted.
                public void destroy(Netty4ClientHttpRequestFactory one) {
                    destroyed.add(one);
                    try {
                        one.destroy();
                    } catch (InterruptedException e) {
                        // The interrupt flag is set again so callers can still see the
                        // interruption, and pool shutdown goes on.
                        Thread.currentThread().interrupt();
                    }
                }

                public boolean validate(Netty4ClientHttpRequestFactory one) {
                    return true;
                }
            };
        }
    }

    @Test
    void pooledFactoryIsReusedPerUriAndShutDown() throws Exception {
        PooledFactories pool = new PooledFactories();
        pool.start();
        RestTemplate pooled = new RestTemplate(pool);
        URI echo = URI.create(base + "/svc/echo");
        // Two calls to the same URI share one factory, and a different query string on the same
        // path still uses it, so created stays at 1.
        assertEquals("GET null ", pooled.getForObject(echo, String.class));
        assertEquals("GET null ", pooled.getForObject(echo, String.class));
        assertEquals(1, pool.created.size());
        assertEquals("GET null ", pooled.getForObject(base + "/svc/echo?id=2", String.class));
        assertEquals(1, pool.created.size());

        // A request that has been created but not yet executed keeps its factory borrowed, so the
        // next call makes a second one.
        ClientHttpRequest held = pool.createRequest(echo, HttpMethod.GET);
        assertEquals("GET null ", pooled.getForObject(echo, String.class));
        assertEquals(2, pool.created.size());
        // Executing and closing the held request releases its factory.
        held.execute().close();

        // destroy ends every factory the pool created, and afterwards creating a request fails
        // with IOException.
        pool.destroy();
        assertEquals(new HashSet<>(pool.created), new HashSet<>(pool.destroyed));
        assertThrows(IOException.class, () -> pool.createRequest(echo, HttpMethod.GET));
    }
}
