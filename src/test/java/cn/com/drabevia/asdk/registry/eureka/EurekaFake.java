package cn.com.drabevia.asdk.registry.eureka;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test fixture: the few calls of Eureka's REST API that eureka-client makes, over instances kept
 * in memory as they were registered, on 127.0.0.1.
 */
public class EurekaFake implements AutoCloseable {

    /** Registered instances (JSON) by upper-case app name and instance id. */
    public final Map<String, Map<String, JSONObject>> apps = new ConcurrentHashMap<>();

    private final HttpServer server;

    public EurekaFake() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/eureka/apps", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Trailing slashes are stripped before splitting. So /eureka/apps/FOO/id gives an empty
        // string, eureka, apps, FOO and id: index 3 is the app and index 4 the instance id, while
        // /eureka/apps alone leaves app null.
        String[] path = exchange.getRequestURI().getPath().replaceAll("/+$", "").split("/");
        String app = path.length > 3 ? path[3].toUpperCase() : null;
        String method = exchange.getRequestMethod();
        if ("POST".equals(method)) {
            try (InputStream in = exchange.getRequestBody()) {
                JSONObject instance = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                        .getJSONObject("instance");
                // A second POST with the same instanceId replaces the stored instance.
                apps.computeIfAbsent(app, a -> new ConcurrentHashMap<>()).put(instance.getString("instanceId"), instance);
            }
            reply(exchange, 204, null);
        } else if ("DELETE".equals(method)) {
            // An unknown app is read as an empty map, so a DELETE for it still answers 200.
            apps.getOrDefault(app, new ConcurrentHashMap<>()).remove(path[4]);
            reply(exchange, 200, null);
        } else if ("PUT".equals(method)) {
            // 404 is returned when the path has no instance id or the id is not stored under that
            // app.
            boolean known = path.length > 4 && apps.getOrDefault(app, new ConcurrentHashMap<>()).containsKey(path[4]);
            reply(exchange, known ? 200 : 404, null);
        } else if (app == null || "DELTA".equals(app)) {
            JSONArray list = new JSONArray();
            apps.keySet().forEach(name -> list.add(application(name)));
            JSONObject applications = new JSONObject();
            applications.put("versions__delta", "1");
            applications.put("apps__hashcode", "");
            applications.put("application", list);
            reply(exchange, 200, new JSONObject(Map.of("applications", applications)).toJSONString());
        } else if (apps.containsKey(app)) {
            reply(exchange, 200, new JSONObject(Map.of("application", application(app))).toJSONString());
        } else {
            reply(exchange, 404, null);
        }
    }

    /**
     * Builds one app's JSON from a list copied from its current instances. It is called only for
     * names found in apps.
     */
    private JSONObject application(String name) {
        JSONObject application = new JSONObject();
        application.put("name", name);
        application.put("instance", new JSONArray(new java.util.ArrayList<>(apps.get(name).values())));
        return application;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // A length of -1 tells HttpServer that no body follows, and it is used for every empty
        // reply.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        // stop(0) closes the server without waiting for exchanges still in progress.
        server.stop(0);
    }
}
