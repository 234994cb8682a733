/*
 * Runs a small Netty HTTP server, one per process through getInstance, and healthInfo describes
 * its address as an HTTP check definition. initInternal must run before startInternal. Init builds
 * the event loop groups and bootstrap, and start binds them to the local host on a free port and
 * records the URL. healthInfo answers only after that bind. An int state, advanced by
 * compare-and-swap through Unsafe, moves from UNINIT through INITING, INITED and STARTING to
 * STARTED, so that one caller performs each phase. destroyInternal shuts the groups down and drops
 * the singleton.
 */
package cn.com.drabevia.asdk.registry.consul.health;

import cn.com.drabevia.asdk.common.lifecycle.DefaultLifecycle;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;
import cn.com.drabevia.asdk.registry.consul.Glosssary;
import cn.com.drabevia.asdk.registry.consul.GlossaryTable;
import cn.com.drabevia.asdk.registry.consul.util.NetUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.codec.http.HttpResponseEncoder;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.misc.Unsafe;

public class HealthCheck extends DefaultLifecycle {

    private static final Logger logger = LoggerFactory.getLogger(HealthCheck.class);

    /**
     * Volatile so that the unsynchronized first check in getInstance sees a fully constructed
     * instance.
     */
    private static volatile HealthCheck healthCheck;

    /**
     * The boss group accepts connections and the worker group serves them. Both are created in
     * initInternal and shut down in destroyInternal.
     */
    private NioEventLoopGroup bossGroup, workerGroup;

    private ServerBootstrap bootstrap;

    /**
     * Holds a HealthCheckState value. Entering a phase changes it by compare-and-swap at
     * stateFieldOffset, and all other changes are plain volatile writes.
     */
    private volatile int state;

    /**
     * Offset of state within this object, read once in the constructor for the Unsafe swaps.
     */
    private long stateFieldOffset;

    /**
     * Obtained from the theUnsafe field by reflection. If that lookup fails, the error is logged
     * and this stays null.
     */
    private Unsafe unsafe;

    /**
     * These four constants are copied as-is into the check definition built by healthInfo.
     */
    private static final String HEALTH_CHECK_HTTP_METHOD = "POST";
    private static final String HEALTH_CHECK_INTERVAL = "10m";
    private static final String HEALTH_CHECK_TIMEOUT = "5s";
    private static final String HEALTH_CHECK_DEREGISTER_CRITICAL_SERVICE_AFTER = "1m";

    private String HEALTH_CHECK_HTTP_ADDRESS;

    private HealthCheck() {
        try {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            unsafe = (Unsafe) field.get(null);
            Field state = HealthCheck.class.getDeclaredField("state");
            state.setAccessible(true);
            stateFieldOffset = unsafe.objectFieldOffset(state);
        } catch (NoSuchFieldException e) {
            logger.error("failure occur when get unsafe", e);
        } catch (IllegalAccessException e) {
            logger.error("failure occur when get unsafe", e);
        }
    }

    /**
     * Double-checked locking: the lock is taken only while no instance exists, and the second null
     * check stops two racing callers from each creating one.
     */
    public static HealthCheck getInstance() {
        if (healthCheck == null) {
            synchronized (HealthCheck.class) {
                if (healthCheck == null) {
                    healthCheck = new HealthCheck();
                    return healthCheck;
                } else {
                    return healthCheck;
                }
            }
        } else {
            return healthCheck;
        }
    }

    /**
     * Answers every aggregated request with 200 and a body holding the request's method name. For
     * example, POST gives the 4-byte body POST with Content-Length 4.
     */
    private class RequestHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest msg) throws Exception {
            byte[] bytes = msg.method().name().getBytes("UTF-8");

            DefaultFullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
                    Unpooled.wrappedBuffer(bytes));

            HttpHeaders headers = response.headers();
            headers.set(HttpHeaderNames.CONTENT_LENGTH, bytes.length);

            ChannelFuture future = ctx.writeAndFlush(response);

            // The listener runs after the write completes, and a failed write only prints its
            // cause.
            future.addListener((ChannelFutureListener) future1 -> {
                if (future1.isSuccess()) {
                    logger.debug("response successfully for health check.");
                } else {
                    future1.cause().printStackTrace();
                }
            });
        }
    }

    @Override
    @SuppressWarnings("all")
    protected void startInternal() throws LifecycleException {

        // Once the server is up, repeated starts return at once.
        if (state == HealthCheckState.STARTED) {
            return;
        }

        // Only the caller that moves INITED to STARTING binds the server. Any caller that loses
        // the swap, including one arriving before init has finished, loops until state reads
        // STARTED.
        if (!unsafe.compareAndSwapInt(this, stateFieldOffset, HealthCheckState.INITED, HealthCheckState.STARTING)) {
            while (state != HealthCheckState.STARTED) {
                try {
                    wait();
                } catch (Exception e) {
                    continue;
                }
            }
            return;
        }

        try {
            String localHost = NetUtils.getLocalHost();
            int port = NetUtils.getAvailablePort();
            // sync blocks until the bind completes, so the address recorded next refers to a bound
            // socket.
            Channel sync = bootstrap.bind(new InetSocketAddress(localHost, port)).sync().channel();
            HEALTH_CHECK_HTTP_ADDRESS = new StringBuilder(GlossaryTable.get(Glosssary.HTTP_PREFIX))
                    .append(localHost)
                    .append(":")
                    .append(port).toString();
            logger.info("consul health check bind at " + sync.localAddress());

        } catch (InterruptedException e) {
            logger.error("failure occur when netty sync", e);
            // Restores the interrupt flag and puts state back to INITED so that a later start can
            // win the swap again. The exception thrown here is the unchecked java.lang one.
            Thread.currentThread().interrupt();
            state = HealthCheckState.INITED;
            throw new IllegalStateException("failure occur when netty sync", e);
        }

        // Written after HEALTH_CHECK_HTTP_ADDRESS, so a thread that reads STARTED also sees the
        // address.
        state = HealthCheckState.STARTED;

        notify();
    }

    @Override
    @SuppressWarnings("all")
    protected void initInternal() throws LifecycleException {

        // Returns at once when init has finished or start is under way, meaning state is INITED or
        // higher.
        if (state > HealthCheckState.INITING) {
            return;
        }

        // Only the caller that moves UNINIT to INITING builds the groups, and the others loop
        // until state reaches INITED.
        if (!unsafe.compareAndSwapInt(this, stateFieldOffset, HealthCheckState.UNINIT, HealthCheckState.INITING)) {
            while (state < HealthCheckState.INITED) {
                try {
                    wait();
                } catch (Exception e) {
                    continue;
                }
            }
            return;
        }

        bossGroup = new NioEventLoopGroup();
        workerGroup = new NioEventLoopGroup();
        bootstrap = new ServerBootstrap().group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel ch) throws Exception {

                        ChannelPipeline pipeline = ch.pipeline();

                        // The decoder followed by the aggregator turns each request into one
                        // FullHttpRequest, the type RequestHandler accepts. The aggregator caps
                        // request bodies at 2024 bytes.
                        pipeline.addLast("http-decoder", new HttpRequestDecoder())
                                .addLast("http-aggregator", new HttpObjectAggregator(2024))
                                .addLast("http-encoder", new HttpResponseEncoder())
                                .addLast(new RequestHandler());
                    }
                });

        // Set only after bootstrap is assigned, so that startInternal's swap from INITED finds it
        // ready.
        state = HealthCheckState.INITED;

        notify();
    }

    @Override
    protected void destroyInternal() throws LifecycleException {
        // Requires a completed initInternal, which creates both groups. A later getInstance
        // builds a new server.
        bossGroup.shutdownGracefully();
        // shutdownGracefully only begins the shutdown. Neither returned future is awaited, so the
        // groups may still be closing when this returns.
        workerGroup.shutdownGracefully();
        // Clears only the singleton reference; this instance's state is not reset.
        healthCheck = null;
    }

    /**
     * Returns a one-element JSON array holding a single HTTP check definition.
     */
    public JSONArray healthInfo() throws IllegalStateException {
        String SERVICE_HEALTH_CHECK_NAME = GlossaryTable.get(Glosssary.SERVICE_HEALTH_CHECK_NAME);
        // The address is assigned before state becomes STARTED, so passing this check guarantees a
        // non-null http value.
        if (state != HealthCheckState.STARTED) {
            throw new IllegalStateException("health hasn't started !");
        }

        JSONObject object = new JSONObject();

        // name : Health Check for AFA
        object.put("name", SERVICE_HEALTH_CHECK_NAME);
        // http : address the health check server is bound to
        object.put("http", HEALTH_CHECK_HTTP_ADDRESS);
        // method : POST
        object.put("method", HEALTH_CHECK_HTTP_METHOD);
        // interval
        object.put("interval", HEALTH_CHECK_INTERVAL);
        // timeout
        object.put("timeout", HEALTH_CHECK_TIMEOUT);
        // deregister_critical_service_after
        object.put("deregister_critical_service_after", HEALTH_CHECK_DEREGISTER_CRITICAL_SERVICE_AFTER);

        JSONArray array = new JSONArray();
        array.add(object);

        return array;
    }
}
