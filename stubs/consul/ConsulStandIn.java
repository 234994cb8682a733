// Stand-in for a Consul agent (HashiCorp Consul's HTTP API, one node "standin" in datacenter
// "dc1"): Consul can't be had on these machines. It serves only what the consul registry and
// consul-client 1.5.3 call: GET /v1/status/leader, /v1/catalog/nodes, /v1/health/node/{node},
// /v1/catalog/service/{name} and /v1/health/service/{name} (with passing, and a blocking query on
// index and wait), PUT /v1/agent/service/register and /v1/agent/service/deregister/{id}. Services
// are kept in memory as registered, each HTTP check is polled at its interval, and X-Consul-Index
// rises on every change. It listens on 127.0.0.1 until killed:
//     java -cp target/classes:$(cat target/classpath.txt) consul.ConsulStandIn 8500
package consul;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.Closeable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ConsulStandIn implements Closeable {

    private static final String HOST = "127.0.0.1";
    private static final String NODE = "standin";
    private static final String DATACENTER = "dc1";
    /**
     * Only whole numbers with ms, s, m or h are read here, while Consul takes Go durations, which
     * also allow fractions and the units ns and us: "1.5s" matches only "5s" and gives 5000 ms.
     */
    private static final Pattern DURATION = Pattern.compile("(\\d+)(ms|s|m|h)");

    public static void main(String[] args) throws Exception {
        new ConsulStandIn(Integer.parseInt(args[0]));
        System.out.println("Consul stand-in on " + HOST + ":" + args[0]);
    }

    private final int port;
    private final NioEventLoopGroup group = new NioEventLoopGroup(2);
    private final ScheduledExecutorService poller = Executors.newScheduledThreadPool(2);
    /** Registrations by service id, as they were sent. */
    private final Map<String, JSONObject> services = new LinkedHashMap<>();
    private final Map<String, List<Check>> checks = new LinkedHashMap<>();
    /** Answers of blocking queries waiting for the index to pass theirs. */
    private final List<Runnable> blocked = new ArrayList<>();
    private volatile long index = 1;

    public ConsulStandIn(int port) throws InterruptedException {
        this.port = port;
        new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel ch) {
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(1 << 20), new Handler());
                    }
                }).bind(HOST, port).sync();
    }

    @Override
    public void close() {
        poller.shutdownNow();
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
    }

    /** A service's HTTP check and its state, polled at its interval. */
    private final class Check implements Runnable {
        final JSONObject json = new JSONObject();
        final String http;
        final String method;
        final int timeout;
        ScheduledFuture<?> poll;

        Check(String serviceId, String serviceName, String id, String name, JSONObject definition) {
            json.fluentPut("Node", NODE).fluentPut("CheckID", id).fluentPut("Name", name).fluentPut("Status", "critical")
                    .fluentPut("Output", "").fluentPut("ServiceID", serviceId).fluentPut("ServiceName", serviceName)
                    .fluentPut("ServiceTags", new JSONArray());
            http = field(definition, "http");
            method = field(definition, "method");
            timeout = (int) millis(field(definition, "timeout"), 10000);
        }

        @Override
        public void run() {
            String status;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(http).openConnection();
                connection.setRequestMethod(method == null ? "GET" : method);
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                int code = connection.getResponseCode();
                connection.disconnect();
                // Only the status code decides the state here, and the check's Output stays empty,
                // whereas Consul stores the HTTP response text in Output.
                status = code / 100 == 2 ? "passing" : code == 429 ? "warning" : "critical";
            } catch (Exception e) {
                status = "critical";
            }
            synchronized (ConsulStandIn.this) {
                if (checks.containsKey(json.getString("ServiceID")) && !status.equals(json.getString("Status"))) {
                    json.put("Status", status);
                    changed();
                }
            }
        }
    }

    private static String field(JSONObject object, String name) {
        for (Map.Entry<String, Object> entry : object.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name) && entry.getValue() != null) {
                return entry.getValue().toString();
            }
        }
        return null;
    }

    private static long millis(String duration, long otherwise) {
        if (duration == null) {
            return otherwise;
        }
        long millis = 0;
        Matcher matcher = DURATION.matcher(duration);
        while (matcher.find()) {
            String unit = matcher.group(2);
            millis += Long.parseLong(matcher.group(1))
                    * ("ms".equals(unit) ? 1 : "s".equals(unit) ? 1000 : "m".equals(unit) ? 60000 : 3600000);
        }
        return millis;
    }

    private void changed() {
        index++;
        List<Runnable> answers = new ArrayList<>(blocked);
        blocked.clear();
        answers.forEach(Runnable::run);
    }

    private synchronized void register(JSONObject service) {
        String id = field(service, "id") != null ? field(service, "id") : field(service, "name");
        deregister(id);
        services.put(id, service);
        List<Check> list = new ArrayList<>();
        JSONArray definitions = (JSONArray) service.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase("checks"))
                .map(Map.Entry::getValue).findFirst().orElse(new JSONArray());
        for (int i = 0; i < definitions.size(); i++) {
            JSONObject definition = definitions.getJSONObject(i);
            String checkId = "service:" + id + (definitions.size() > 1 ? ":" + (i + 1) : "");
            Check check = new Check(id, field(service, "name"), checkId, field(definition, "name"), definition);
            // Only HTTP checks are polled, so a TTL, TCP or script check stays critical here for
            // good, while Consul runs or takes updates for each of those kinds.
            if (check.http != null) {
                // A missing interval falls back to 10 seconds here, whereas Consul rejects an HTTP
                // check registered without one.
                long interval = millis(field(definition, "interval"), 10000);
                check.poll = poller.scheduleWithFixedDelay(check, 0, interval, TimeUnit.MILLISECONDS);
            }
            list.add(check);
        }
        checks.put(id, list);
        changed();
    }

    private synchronized boolean deregister(String id) {
        if (services.remove(id) == null) {
            return false;
        }
        for (Check check : checks.remove(id)) {
            if (check.poll != null) {
                check.poll.cancel(false);
            }
        }
        changed();
        return true;
    }

    private JSONObject node(JSONObject object) {
        JSONObject meta = new JSONObject().fluentPut("http_port", String.valueOf(port));
        return object.fluentPut("ID", "00000000-0000-0000-0000-000000000001").fluentPut("Node", NODE)
                .fluentPut("Address", HOST).fluentPut("Datacenter", DATACENTER)
                .fluentPut("TaggedAddresses", new JSONObject().fluentPut("lan", HOST).fluentPut("wan", HOST))
                .fluentPut("Meta", meta);
    }

    private JSONObject serfHealth() {
        return new JSONObject().fluentPut("Node", NODE).fluentPut("CheckID", "serfHealth").fluentPut("Name", "Serf Health Status")
                .fluentPut("Status", "passing").fluentPut("Output", "Agent alive and reachable")
                .fluentPut("ServiceID", "").fluentPut("ServiceName", "").fluentPut("ServiceTags", new JSONArray());
    }

    private synchronized JSONArray answer(String path, Map<String, List<String>> parameters) {
        JSONArray answer = new JSONArray();
        if (path.equals("/v1/catalog/nodes")) {
            answer.add(node(new JSONObject()));
        } else if (path.equals("/v1/health/node/" + NODE)) {
            answer.add(serfHealth());
            checks.values().forEach(list -> list.forEach(check -> answer.add(check.json)));
        } else if (path.startsWith("/v1/catalog/service/") || path.startsWith("/v1/health/service/")) {
            String name = path.substring(path.lastIndexOf('/') + 1);
            boolean passing = parameters.containsKey("passing") && !"false".equals(parameters.get("passing").get(0));
            for (Map.Entry<String, JSONObject> entry : services.entrySet()) {
                JSONObject service = entry.getValue();
                if (!name.equals(field(service, "name"))) {
                    continue;
                }
                String address = field(service, "address") == null ? "" : field(service, "address");
                int servicePort = field(service, "port") == null ? 0 : Integer.parseInt(field(service, "port"));
                Object meta = service.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase("meta"))
                        .map(Map.Entry::getValue).findFirst().orElse(new JSONObject());
                if (path.startsWith("/v1/catalog/")) {
                    // Tags are always an empty array here, in the catalog and in the health
                    // entries below, so tags given at registration are dropped, whereas Consul
                    // returns them in ServiceTags and Service.Tags.
                    answer.add(node(new JSONObject()).fluentPut("ServiceID", entry.getKey()).fluentPut("ServiceName", name)
                            .fluentPut("ServiceTags", new JSONArray()).fluentPut("ServiceAddress", address)
                            .fluentPut("ServicePort", servicePort).fluentPut("ServiceMeta", meta));
                    continue;
                }
                JSONArray serviceChecks = new JSONArray();
                serviceChecks.add(serfHealth());
                checks.get(entry.getKey()).forEach(check -> serviceChecks.add(check.json));
                if (passing && serviceChecks.stream().anyMatch(c -> !"passing".equals(((JSONObject) c).getString("Status")))) {
                    continue;
                }
                answer.add(new JSONObject().fluentPut("Node", node(new JSONObject()))
                        .fluentPut("Service", new JSONObject().fluentPut("ID", entry.getKey()).fluentPut("Service", name)
                                .fluentPut("Tags", new JSONArray()).fluentPut("Address", address).fluentPut("Meta", meta)
                                .fluentPut("Port", servicePort))
                        .fluentPut("Checks", serviceChecks));
            }
        } else {
            return null;
        }
        return answer;
    }

    private final class Handler extends SimpleChannelInboundHandler<FullHttpRequest> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
            QueryStringDecoder query = new QueryStringDecoder(request.uri());
            String path = query.path();
            boolean keepAlive = HttpUtil.isKeepAlive(request);
            String method = request.method().name();
            if (method.equals("PUT") && path.equals("/v1/agent/service/register")) {
                register(JSON.parseObject(request.content().toString(StandardCharsets.UTF_8)));
                reply(ctx, keepAlive, HttpResponseStatus.OK, "");
            } else if (method.equals("PUT") && path.startsWith("/v1/agent/service/deregister/")) {
                boolean known = deregister(path.substring("/v1/agent/service/deregister/".length()));
                reply(ctx, keepAlive, known ? HttpResponseStatus.OK : HttpResponseStatus.NOT_FOUND, known ? "" : "Unknown service ID");
            } else if (method.equals("GET") && path.equals("/v1/status/leader")) {
                reply(ctx, keepAlive, HttpResponseStatus.OK, JSON.toJSONString(HOST + ":8300"));
            } else if (method.equals("GET") && answer(path, query.parameters()) != null) {
                List<String> wanted = query.parameters().get("index");
                // The wait defaults to five minutes and is capped at ten, as in Consul, but Consul
                // also adds a random extra of up to a sixteenth of the wait, which is not done
                // here.
                long wait = Math.min(millis(query.parameters().containsKey("wait") ? query.parameters().get("wait").get(0) : null,
                        300000), 600000);
                Runnable answer = new Runnable() {
                    private boolean done;

                    @Override
                    public void run() {
                        synchronized (ConsulStandIn.this) {
                            if (!done) {
                                done = true;
                                blocked.remove(this);
                                reply(ctx, keepAlive, HttpResponseStatus.OK, answer(path, query.parameters()).toJSONString());
                            }
                        }
                    }
                };
                synchronized (ConsulStandIn.this) {
                    if (wanted == null || Long.parseLong(wanted.get(0)) < index) {
                        answer.run();
                        return;
                    }
                    blocked.add(answer);
                }
                ctx.executor().schedule(answer, wait, TimeUnit.MILLISECONDS);
            } else {
                reply(ctx, keepAlive, HttpResponseStatus.NOT_FOUND, "no such endpoint here: " + method + " " + path);
            }
        }

        private void reply(ChannelHandlerContext ctx, boolean keepAlive, HttpResponseStatus status, String body) {
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
                    Unpooled.copiedBuffer(body, StandardCharsets.UTF_8));
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json")
                    .setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes())
                    .set("X-Consul-Index", String.valueOf(index))
                    .set("X-Consul-Knownleader", "true")
                    .set("X-Consul-Lastcontact", "0");
            HttpUtil.setKeepAlive(response, keepAlive);
            ctx.writeAndFlush(response);
        }
    }
}
