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

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.URI;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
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
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        DynamicUrlHandlerMapping mapping = new DynamicUrlHandlerMapping();
        WebHandler echo = exchange -> {
            try {
                String body = new String(StreamUtils.copyToByteArray(exchange.getRequest().getBody()));
                exchange.getResponse().getHeaders().add("X-Echo", exchange.getRequest().getMethodValue());
                exchange.getResponse().getBody().write((exchange.getRequest().getMethodValue() + " "
                        + exchange.getRequest().getHeaders().getFirst("X-Test") + " " + body).getBytes());
                exchange.getResponse().close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
        mapping.register("/svc/echo", echo);
        mapping.register("/svc/boom", exchange -> {
            throw new IllegalStateException("boom");
        });
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        base = "http://127.0.0.1:" + port;
        server = new Netty4Server(URI.create(base), mapping, new SimpleHandlerAdapter(), new HashMap<>());
        server.start();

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
        RestTemplate.setHeaders(null);
        ThreadLocalResponse.reset();
    }

    private static void header(String value) {
        LinkedMultiValueMap<String, String> headers = new LinkedMultiValueMap<>();
        headers.add("X-Test", value);
        RestTemplate.setHeaders(headers);
    }

    @Test
    void serverAnswersGetAndPostAndUnknownPathIs404() {
        assertEquals("GET null ", rest.getForObject(base + "/svc/echo", String.class));
        ResponseEntity<String> post = rest.exchange(URI.create(base + "/svc/echo"), HttpMethod.POST,
                new HttpEntity<>("hi"), String.class);
        assertEquals(200, post.getStatusCodeValue());
        assertEquals("POST null hi", post.getBody());
        HttpClientErrorException notFound = assertThrows(HttpClientErrorException.class,
                () -> rest.getForObject(base + "/nothing", String.class));
        assertEquals(HttpStatus.NOT_FOUND, notFound.getStatusCode());
    }

    @Test
    void restTemplateSendsThreadHeadersAndRecordsResponse() {
        header("sync");
        assertEquals("GET sync ", rest.getForObject(base + "/svc/echo", String.class));
        assertEquals("GET", ThreadLocalResponse.localRsp().getHeaders().getFirst("X-Echo"));
        ResponseEntity<String> post = rest.exchange(URI.create(base + "/svc/echo"), HttpMethod.POST,
                new HttpEntity<>("hi"), String.class);
        assertEquals("POST sync hi", post.getBody());
        assertEquals("POST", ThreadLocalResponse.localRsp().getHeaders().getFirst("X-Echo"));
    }

    @Test
    void asyncRestTemplateRecordsResponseOnCallbackThread() throws Exception {
        header("async");
        CompletableFuture<String> done = new CompletableFuture<>();
        async.postForEntity(base + "/svc/echo", new HttpEntity<>("hi"), String.class)
                .addCallback(new ListenableFutureCallback<ResponseEntity<String>>() {
                    public void onSuccess(ResponseEntity<String> result) {
                        done.complete(result.getBody() + "|" + ThreadLocalResponse.localRsp().getHeaders().getFirst("X-Echo"));
                    }

                    public void onFailure(Throwable ex) {
                        done.completeExceptionally(ex);
                    }
                });
        assertEquals("POST async hi|POST", done.get(10, TimeUnit.SECONDS));

        ThreadLocalResponse.reset();
        assertEquals("GET async ", async.getForEntity(base + "/svc/echo", String.class).get(10, TimeUnit.SECONDS).getBody());
        assertEquals("GET", ThreadLocalResponse.localRsp().getHeaders().getFirst("X-Echo"));
    }

    @Test
    void serverErrorIsSpringsBaseException() throws Exception {
        HttpServerErrorException sync = assertThrows(HttpServerErrorException.class,
                () -> rest.getForObject(base + "/svc/boom", String.class));
        assertEquals(HttpServerErrorException.class, sync.getClass());
        assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, sync.getStatusCode());
        assertEquals(500, ThreadLocalResponse.localRsp().getRawStatusCode());
        ExecutionException failed = assertThrows(ExecutionException.class,
                () -> async.getForEntity(base + "/svc/boom", String.class).get(10, TimeUnit.SECONDS));
        assertEquals(HttpServerErrorException.class, failed.getCause().getClass());
    }
}
