// Stand-in for the maker's ABus message-bus library, which cannot be had.
// NettyTransport: moves frames between buses - over TCP with netty (one kept-alive connection
// per peer with heartbeats, or one connection per message) or, for destinations bound by a bus in
// this JVM, by a direct call. Listening ports are shared by all buses of the JVM and incoming
// frames are handed to the bus whose device matches the destination's names.
//
// Wire frame (after a 4-byte length): kind, message id, correlation id, error code, timeout,
// source device, destination device, body bytes (made by the bus's IProtocol).
package cn.com.drabevia.abus.transport;

import cn.com.drabevia.abus.core.device.Device;
import cn.com.drabevia.abus.core.device.PhysicalDevice;
import cn.com.drabevia.abus.core.transport.ITransport;
import cn.com.drabevia.abus.core.transport.ITransportOptions;
import cn.com.drabevia.abus.core.transport.TransportException;
import cn.com.drabevia.abus.core.transport.TransportType;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.MessageToMessageCodec;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.DefaultThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.channels.ClosedChannelException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class NettyTransport implements ITransport {

    private static final Logger LOG = LoggerFactory.getLogger(NettyTransport.class);

    private static final int MAX_FRAME = 64 * 1024 * 1024;
    private static final int CONNECT_TIMEOUT_MILLIS = 3000;
    private static final AttributeKey<ChannelLink> LINK = AttributeKey.valueOf("abus.link");

    /** Ports bound in this JVM, shared by all buses. Guarded by itself. */
    private static final Map<Integer, Port> PORTS = new HashMap<Integer, Port>();
    private static final Map<String, Boolean> LOCAL_ADDRESSES = new ConcurrentHashMap<String, Boolean>();

    /** One message on the wire. */
    public static final class Frame {
        public static final byte REQUEST = 1;
        public static final byte ONEWAY = 2;
        public static final byte REPLY = 3;
        public static final byte HEARTBEAT = 4;

        public byte kind;
        public String messageId;
        public String correlationId;
        public String errorCode;
        public int timeout;
        public PhysicalDevice source;
        public PhysicalDevice destination;
        public byte[] body;

        /** A copy of the device as it travels: names, address and parameters, no attachments. */
        public static PhysicalDevice wireCopy(Device device) {
            if (device == null) {
                return null;
            }
            PhysicalDevice copy = new PhysicalDevice();
            if (device instanceof PhysicalDevice) {
                PhysicalDevice p = (PhysicalDevice) device;
                copy.setLogicName(p.getLogicName());
                copy.setPhysicsName(p.getPhysicsName());
                copy.setIp(p.getIp());
                copy.setPort(p.getPort());
            }
            for (Map.Entry<String, String> e : device.getAllPrams().entrySet()) {
                copy.putPrams(e.getKey(), e.getValue());
            }
            return copy;
        }
    }

    /** Where frames can be written: a TCP connection or a bus of this JVM. */
    public interface Link {
        void write(Frame frame) throws TransportException;

        boolean isOpen();
    }

    /** What the owning bus gets from its transport. */
    public interface Inbound {
        /** A frame arrived; back leads to its sender. registeredAs: the bound device it was routed to, or null. */
        void received(Frame frame, Link back, PhysicalDevice registeredAs);

        /** Writing a frame failed after it was handed over. */
        void sendFailed(Frame frame, Throwable cause);

        void linkClosed(Link link);

        /** True once the bus has sent messages of its own (it is a caller, not only a server). */
        boolean originates();
    }

    private final TransportType type;
    private final boolean localFirst;
    private volatile NettyTransportConfigOptions options = new NettyTransportConfigOptions();
    private volatile Inbound inbound;
    private volatile boolean closed;
    private EventLoopGroup clientGroup;
    private final Map<String, Channel> connections = new ConcurrentHashMap<String, Channel>();
    private final Map<String, Object> connectLocks = new ConcurrentHashMap<String, Object>();
    private final List<Registration> registrations = new CopyOnWriteArrayList<Registration>();

    public NettyTransport(TransportType type, boolean localFirst) {
        this.type = type;
        this.localFirst = localFirst;
    }

    @Override
    public void configOptions(ITransportOptions options) {
        if (options instanceof NettyTransportConfigOptions) {
            this.options = (NettyTransportConfigOptions) options;
        }
    }

    /** Called once by the bus that owns this transport. */
    public void open(Inbound inbound) {
        this.inbound = inbound;
    }

    /** Makes frames addressed to the device's port and names reach this transport's bus. */
    public void bind(PhysicalDevice device) throws TransportException {
        synchronized (PORTS) {
            // a socket bind of port 0 always gets a fresh free port
            Port port = device.getPort() > 0 || type == TransportType.LOCAL ? PORTS.get(device.getPort()) : null;
            if (port == null) {
                port = new Port(device.getIp(), device.getPort());
            }
            if (port.server == null && type != TransportType.LOCAL) {
                port.listen(options.getIoThreads());
                device.setPort(port.port);
            }
            PORTS.put(port.port, port);
            Registration registration = new Registration(device, this);
            port.registrations.add(registration);
            registrations.add(registration);
        }
    }

    /**
     * Sends a frame to the device (in the JVM when allowed and possible, else over TCP) and returns
     * the link it went on. Connection failures throw; later write failures go to Inbound.sendFailed.
     */
    public Link send(Frame frame, PhysicalDevice destination) throws TransportException {
        if (closed) {
            throw new TransportException("transport is closed");
        }
        if (type == TransportType.LOCAL || localFirst) {
            Registration target = localTarget(destination);
            if (target != null) {
                LocalLink back = new LocalLink(this);
                target.owner.inbound.received(frame, back, target.device);
                return back;
            }
            if (type == TransportType.LOCAL) {
                throw new TransportException("no device bound in this JVM at " + address(destination));
            }
        }
        Channel channel = type == TransportType.SHORT_SOCKET ? shortConnection(frame, destination)
                : longConnection(destination);
        ChannelLink link = channel.attr(LINK).get();
        link.write(frame);
        return link;
    }

    /** Closes the kept-alive connection to ip:port, if any. */
    public void disconnect(String ip, int port) {
        Channel channel = connections.remove(host(ip) + ":" + port);
        if (channel != null) {
            channel.close();
        }
    }

    /** Unbinds this transport's devices, closes its connections and stops its threads. */
    public void close() {
        closed = true;
        synchronized (PORTS) {
            for (Registration registration : registrations) {
                Port port = PORTS.get(registration.device.getPort());
                if (port != null && port.registrations.remove(registration) && port.registrations.isEmpty()) {
                    PORTS.remove(port.port);
                    port.close();
                }
            }
            registrations.clear();
        }
        for (Channel channel : connections.values()) {
            channel.close();
        }
        connections.clear();
        synchronized (this) {
            if (clientGroup != null) {
                clientGroup.shutdownGracefully(0, 1, TimeUnit.SECONDS);
                clientGroup = null;
            }
        }
    }

    // ---------------------------------------------------------------- client side

    private Channel longConnection(PhysicalDevice destination) throws TransportException {
        String key = address(destination);
        Channel channel = connections.get(key);
        if (channel != null && channel.isActive()) {
            return channel;
        }
        synchronized (connectLocks.computeIfAbsent(key, k -> new Object())) {
            channel = connections.get(key);
            if (channel != null && channel.isActive()) {
                return channel;
            }
            final Channel created = connect(destination, false);
            connections.put(key, created);
            created.closeFuture().addListener(f -> connections.remove(key, created));
            if (closed) {
                created.close();
            }
            return created;
        }
    }

    private Channel shortConnection(Frame frame, PhysicalDevice destination) throws TransportException {
        Channel channel = connect(destination, true);
        // closed when the reply arrives (ClientHandler) or, at the latest, after the message timeout
        long life = (frame.timeout > 0 ? frame.timeout : 60000) + 1000L;
        channel.eventLoop().schedule(() -> channel.close(), life, TimeUnit.MILLISECONDS);
        return channel;
    }

    private Channel connect(PhysicalDevice destination, final boolean shortConnection) throws TransportException {
        final int heartbeat = shortConnection ? 0 : options.getHeartBeatInterval();
        Bootstrap bootstrap = new Bootstrap().group(clientGroup()).channel(NioSocketChannel.class)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, CONNECT_TIMEOUT_MILLIS)
                .option(ChannelOption.TCP_NODELAY, true)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.attr(LINK).set(new ChannelLink(ch, NettyTransport.this));
                        ChannelPipeline pipeline = codec(ch.pipeline());
                        if (heartbeat > 0) {
                            pipeline.addLast(new IdleStateHandler(heartbeat * 3, heartbeat, 0, TimeUnit.SECONDS));
                        }
                        pipeline.addLast(new ClientHandler(shortConnection));
                    }
                });
        ChannelFuture future = bootstrap.connect(host(destination.getIp()), destination.getPort())
                .awaitUninterruptibly();
        if (!future.isSuccess()) {
            throw new TransportException("cannot connect to " + address(destination), future.cause());
        }
        return future.channel();
    }

    private synchronized EventLoopGroup clientGroup() throws TransportException {
        if (closed) {
            throw new TransportException("transport is closed");
        }
        if (clientGroup == null) {
            clientGroup = new NioEventLoopGroup(Math.max(0, options.getIoThreads()),
                    new DefaultThreadFactory("abus-client", true));
        }
        return clientGroup;
    }

    private final class ClientHandler extends SimpleChannelInboundHandler<Frame> {
        private final boolean shortConnection;

        ClientHandler(boolean shortConnection) {
            this.shortConnection = shortConnection;
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, Frame frame) {
            if (frame.kind == Frame.HEARTBEAT) {
                return;
            }
            inbound.received(frame, ctx.channel().attr(LINK).get(), null);
            if (shortConnection && frame.kind == Frame.REPLY) {
                ctx.close();
            }
        }

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object event) throws Exception {
            if (event instanceof IdleStateEvent) {
                if (((IdleStateEvent) event).state() == IdleState.WRITER_IDLE) {
                    ctx.writeAndFlush(heartbeat());
                } else if (((IdleStateEvent) event).state() == IdleState.READER_IDLE) {
                    LOG.warn("no heartbeat from {}, closing", ctx.channel().remoteAddress());
                    ctx.close();
                }
                return;
            }
            super.userEventTriggered(ctx, event);
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            inbound.linkClosed(ctx.channel().attr(LINK).get());
            super.channelInactive(ctx);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            LOG.debug("connection to {} failed", ctx.channel().remoteAddress(), cause);
            ctx.close();
        }
    }

    // ---------------------------------------------------------------- server side and in-JVM

    /** The registration of this JVM the device's ip:port and names lead to, or null. */
    private static Registration localTarget(PhysicalDevice destination) {
        Port port;
        synchronized (PORTS) {
            port = PORTS.get(destination.getPort());
        }
        if (port == null || !port.accepts(destination.getIp())) {
            return null;
        }
        return port.select(destination);
    }

    private static final class Registration {
        final PhysicalDevice device;
        final NettyTransport owner;

        Registration(PhysicalDevice device, NettyTransport owner) {
            this.device = device;
            this.owner = owner;
        }
    }

    /** One listening port of this JVM (server is null while only LOCAL buses use it). */
    private static final class Port {
        final String host;
        int port;
        final List<Registration> registrations = new CopyOnWriteArrayList<Registration>();
        Channel server;
        EventLoopGroup boss;
        EventLoopGroup workers;

        Port(String host, int port) {
            this.host = host;
            this.port = port;
        }

        void listen(int ioThreads) throws TransportException {
            boss = new NioEventLoopGroup(1, new DefaultThreadFactory("abus-server-boss", true));
            workers = new NioEventLoopGroup(Math.max(0, ioThreads), new DefaultThreadFactory("abus-server", true));
            ServerBootstrap bootstrap = new ServerBootstrap().group(boss, workers)
                    .channel(NioServerSocketChannel.class)
                    .option(ChannelOption.SO_REUSEADDR, true)
                    .childOption(ChannelOption.TCP_NODELAY, true)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) {
                            ch.attr(LINK).set(new ChannelLink(ch, null));
                            codec(ch.pipeline()).addLast(new ServerHandler(Port.this));
                        }
                    });
            InetSocketAddress address = host == null ? new InetSocketAddress(port) : new InetSocketAddress(host, port);
            ChannelFuture future = bootstrap.bind(address).awaitUninterruptibly();
            if (!future.isSuccess()) {
                close();
                throw new TransportException("cannot listen on " + address, future.cause());
            }
            server = future.channel();
            port = ((InetSocketAddress) server.localAddress()).getPort();
        }

        void close() {
            if (server != null) {
                server.close();
                server = null;
            }
            if (boss != null) {
                boss.shutdownGracefully(0, 1, TimeUnit.SECONDS);
                workers.shutdownGracefully(0, 1, TimeUnit.SECONDS);
            }
        }

        boolean accepts(String ip) {
            if (host == null) {
                return isLocalAddress(ip);
            }
            try {
                return InetAddress.getByName(host).equals(InetAddress.getByName(host(ip)));
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * The registration whose physics name (else logic name) equals the destination's, or the only
         * one. When several match (a caller and a server bus with the same names on one port), buses
         * that only serve are preferred, then the earliest.
         */
        Registration select(PhysicalDevice destination) {
            List<Registration> matches = new ArrayList<Registration>();
            for (Registration r : registrations) {
                if (destination != null && destination.getPhysicsName() != null
                        && destination.getPhysicsName().equals(r.device.getPhysicsName())) {
                    matches.add(r);
                }
            }
            if (matches.isEmpty()) {
                for (Registration r : registrations) {
                    if (destination != null && destination.getLogicName() != null
                            && destination.getLogicName().equals(r.device.getLogicName())) {
                        matches.add(r);
                    }
                }
            }
            if (matches.isEmpty() && registrations.size() == 1) {
                matches.addAll(registrations);
            }
            for (Registration r : matches) {
                if (!r.owner.inbound.originates()) {
                    return r;
                }
            }
            return matches.isEmpty() ? null : matches.get(0);
        }
    }

    private static final class ServerHandler extends SimpleChannelInboundHandler<Frame> {
        private final Port port;

        ServerHandler(Port port) {
            this.port = port;
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, Frame frame) {
            if (frame.kind == Frame.HEARTBEAT) {
                ctx.writeAndFlush(heartbeat());
                return;
            }
            Registration target = port.select(frame.destination);
            if (target == null) {
                LOG.warn("no device on port {} for message {} to {}, dropped", port.port, frame.messageId,
                        frame.destination);
                return;
            }
            target.owner.inbound.received(frame, ctx.channel().attr(LINK).get(), target.device);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            LOG.debug("connection from {} failed", ctx.channel().remoteAddress(), cause);
            ctx.close();
        }
    }

    /** A netty channel. Write failures go to the owner transport's bus (none for server channels). */
    private static final class ChannelLink implements Link {
        private final Channel channel;
        private final NettyTransport owner;

        ChannelLink(Channel channel, NettyTransport owner) {
            this.channel = channel;
            this.owner = owner;
        }

        @Override
        public void write(final Frame frame) throws TransportException {
            if (!channel.isActive()) {
                throw new TransportException("connection " + channel.remoteAddress() + " is closed",
                        new ClosedChannelException());
            }
            channel.writeAndFlush(frame).addListener(f -> {
                if (!f.isSuccess()) {
                    if (owner != null && owner.inbound != null) {
                        owner.inbound.sendFailed(frame, f.cause());
                    } else {
                        LOG.warn("cannot write message {} to {}", frame.messageId, channel.remoteAddress(), f.cause());
                    }
                }
            });
        }

        @Override
        public boolean isOpen() {
            return channel.isActive();
        }
    }

    /** Back to a bus of this JVM: frames are handed to it directly. */
    private static final class LocalLink implements Link {
        private final NettyTransport origin;

        LocalLink(NettyTransport origin) {
            this.origin = origin;
        }

        @Override
        public void write(Frame frame) throws TransportException {
            if (origin.closed) {
                throw new TransportException("local peer is closed", new ClosedChannelException());
            }
            origin.inbound.received(frame, this, null);
        }

        @Override
        public boolean isOpen() {
            return !origin.closed;
        }
    }

    // ---------------------------------------------------------------- helpers and codec

    private static Frame heartbeat() {
        Frame frame = new Frame();
        frame.kind = Frame.HEARTBEAT;
        return frame;
    }

    private static String host(String ip) {
        return ip == null ? "127.0.0.1" : ip;
    }

    private static String address(PhysicalDevice device) {
        return host(device.getIp()) + ":" + device.getPort();
    }

    private static boolean isLocalAddress(String ip) {
        return LOCAL_ADDRESSES.computeIfAbsent(host(ip), h -> {
            try {
                InetAddress address = InetAddress.getByName(h);
                return address.isLoopbackAddress() || address.isAnyLocalAddress()
                        || NetworkInterface.getByInetAddress(address) != null;
            } catch (Exception e) {
                return false;
            }
        });
    }

    private static ChannelPipeline codec(ChannelPipeline pipeline) {
        return pipeline.addLast(new LengthFieldBasedFrameDecoder(MAX_FRAME, 0, 4, 0, 4))
                .addLast(new LengthFieldPrepender(4))
                .addLast(new FrameCodec());
    }

    private static final class FrameCodec extends MessageToMessageCodec<ByteBuf, Frame> {

        @Override
        protected void encode(ChannelHandlerContext ctx, Frame f, List<Object> out) {
            ByteBuf buf = ctx.alloc().buffer(256 + (f.body == null ? 0 : f.body.length));
            buf.writeByte(f.kind);
            writeString(buf, f.messageId);
            writeString(buf, f.correlationId);
            writeString(buf, f.errorCode);
            buf.writeInt(f.timeout);
            writeDevice(buf, f.source);
            writeDevice(buf, f.destination);
            writeBytes(buf, f.body);
            out.add(buf);
        }

        @Override
        protected void decode(ChannelHandlerContext ctx, ByteBuf buf, List<Object> out) {
            Frame f = new Frame();
            f.kind = buf.readByte();
            f.messageId = readString(buf);
            f.correlationId = readString(buf);
            f.errorCode = readString(buf);
            f.timeout = buf.readInt();
            f.source = readDevice(buf);
            f.destination = readDevice(buf);
            f.body = readBytes(buf);
            out.add(f);
        }

        private static void writeDevice(ByteBuf buf, PhysicalDevice d) {
            if (d == null) {
                buf.writeByte(0);
                return;
            }
            buf.writeByte(1);
            writeString(buf, d.getLogicName());
            writeString(buf, d.getPhysicsName());
            writeString(buf, d.getIp());
            buf.writeInt(d.getPort());
            Map<String, String> prams = d.getAllPrams();
            buf.writeInt(prams.size());
            for (Map.Entry<String, String> e : prams.entrySet()) {
                writeString(buf, e.getKey());
                writeString(buf, e.getValue());
            }
        }

        private static PhysicalDevice readDevice(ByteBuf buf) {
            if (buf.readByte() == 0) {
                return null;
            }
            PhysicalDevice d = new PhysicalDevice();
            d.setLogicName(readString(buf));
            d.setPhysicsName(readString(buf));
            d.setIp(readString(buf));
            d.setPort(buf.readInt());
            int n = buf.readInt();
            for (int i = 0; i < n; i++) {
                d.putPrams(readString(buf), readString(buf));
            }
            return d;
        }

        private static void writeString(ByteBuf buf, String s) {
            writeBytes(buf, s == null ? null : s.getBytes(StandardCharsets.UTF_8));
        }

        private static String readString(ByteBuf buf) {
            byte[] b = readBytes(buf);
            return b == null ? null : new String(b, StandardCharsets.UTF_8);
        }

        private static void writeBytes(ByteBuf buf, byte[] b) {
            if (b == null) {
                buf.writeInt(-1);
            } else {
                buf.writeInt(b.length);
                buf.writeBytes(b);
            }
        }

        private static byte[] readBytes(ByteBuf buf) {
            int len = buf.readInt();
            if (len < 0) {
                return null;
            }
            byte[] b = new byte[len];
            buf.readBytes(b);
            return b;
        }
    }
}
