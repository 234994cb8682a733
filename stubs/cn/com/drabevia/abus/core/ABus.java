// Stand-in for the maker's ABus message-bus library, which cannot be had.
// ABus: the message bus. register() makes a device's listener receive its messages (and binds its
// port when the device is bound); send() is one-way - or, for a message this bus received, the
// reply on the connection it came from; request() sends and waits for the reply with the same
// message id. Listeners run on the bus's daemon worker threads, never on IO threads.
package cn.com.drabevia.abus.core;

import cn.com.drabevia.abus.core.device.DefaultDeviceTable;
import cn.com.drabevia.abus.core.device.Device;
import cn.com.drabevia.abus.core.device.DeviceTable;
import cn.com.drabevia.abus.core.device.PhysicalDevice;
import cn.com.drabevia.abus.core.loadbalancer.DefaultLoadBalancer;
import cn.com.drabevia.abus.core.message.IMessageListener;
import cn.com.drabevia.abus.core.message.Message;
import cn.com.drabevia.abus.core.message.MessageType;
import cn.com.drabevia.abus.core.protocol.IProtocol;
import cn.com.drabevia.abus.core.router.DefaultRouter;
import cn.com.drabevia.abus.core.router.IRouter;
import cn.com.drabevia.abus.core.transport.ITransport;
import cn.com.drabevia.abus.core.transport.TransportException;
import cn.com.drabevia.abus.core.transport.TransportType;
import cn.com.drabevia.abus.transport.NettyTransport;
import cn.com.drabevia.abus.transport.NettyTransport.Frame;
import cn.com.drabevia.abus.transport.NettyTransport.Link;
import cn.com.drabevia.abus.transport.common.TransportFactory;

import io.netty.util.concurrent.DefaultThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.nio.channels.ClosedChannelException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ABus {

    private static final Logger LOG = LoggerFactory.getLogger(ABus.class);

    /** Error code of the messages handed to IMessageListener.onError. */
    private static final String TRANSPORT_ERROR = "TRANSPORT_ERROR";
    private static final int DEFAULT_REQUEST_TIMEOUT = 60000;

    public static class Initializer {
        private IProtocol protocol;
        private ITransport transport;
        private IRouter router;
        private DeviceTable deviceTable;

        public Initializer loadbalancer(DefaultLoadBalancer loadBalancer) {
            return this; // the stand-in always uses the message's destination
        }

        public Initializer protocol(IProtocol protocol) {
            this.protocol = protocol;
            return this;
        }

        public Initializer transport(ITransport transport) {
            this.transport = transport;
            return this;
        }

        public Initializer router(IRouter router) {
            this.router = router;
            return this;
        }

        public Initializer setDeviceTable(DeviceTable deviceTable) {
            this.deviceTable = deviceTable;
            return this;
        }

        public ABus initialize() throws BusException {
            if (protocol == null) {
                throw new BusException("ABus needs a protocol");
            }
            ITransport t = transport != null ? transport : TransportFactory.getTransport(TransportType.LONG_SOCKET, true);
            if (!(t instanceof NettyTransport)) {
                throw new BusException("unsupported transport " + t.getClass().getName());
            }
            return new ABus(protocol, (NettyTransport) t, router != null ? router : new DefaultRouter(),
                    deviceTable != null ? deviceTable : new DefaultDeviceTable());
        }
    }

    private static final class Registration {
        final PhysicalDevice device;
        final IMessageListener listener;

        Registration(PhysicalDevice device, IMessageListener listener) {
            this.device = device;
            this.listener = listener;
        }
    }

    /** A request waiting for its reply. */
    private static final class Pending {
        final CompletableFuture<Frame> reply = new CompletableFuture<Frame>();
        volatile Link link;
    }

    /** Where the reply to a received message goes. */
    private static final class Route {
        final Link link;
        final long deadline;

        Route(Link link, long deadline) {
            this.link = link;
            this.deadline = deadline;
        }
    }

    private final IProtocol protocol;
    private final NettyTransport transport;
    private final IRouter router;
    private final DeviceTable deviceTable;
    private final ThreadPoolExecutor workers;
    private final List<Registration> registrations = new CopyOnWriteArrayList<Registration>();
    private final Map<String, Pending> pending = new ConcurrentHashMap<String, Pending>();
    private final Map<String, Route> replyRoutes = new ConcurrentHashMap<String, Route>();
    private volatile boolean initialized;
    private volatile boolean originates;
    private volatile long lastSweep = System.currentTimeMillis();

    private ABus(IProtocol protocol, NettyTransport transport, IRouter router, DeviceTable deviceTable) {
        this.protocol = protocol;
        this.transport = transport;
        this.router = router;
        this.deviceTable = deviceTable;
        this.workers = new ThreadPoolExecutor(64, 64, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new DefaultThreadFactory("abus-worker", true));
        this.workers.allowCoreThreadTimeOut(true);
        transport.open(new InboundHandler());
        this.initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /** The listener gets the messages addressed to the device; a bound device's port is listened on. */
    public void register(PhysicalDevice device, MessageType type, IMessageListener listener) throws BusException {
        checkAlive();
        if (device == null || listener == null) {
            throw new BusException("register needs a device and a listener");
        }
        Registration registration = new Registration(device, listener);
        registrations.removeIf(r -> r.device == device);
        registrations.add(registration);
        if (device.isBind()) {
            try {
                transport.bind(device);
            } catch (BusException e) {
                registrations.remove(registration);
                throw e;
            }
        }
    }

    /** One-way send; a message received by this bus goes back as reply on the link it came from. */
    public void send(Message message) throws BusException {
        checkAlive();
        if (message == null) {
            throw new BusException("message is null");
        }
        Route route = replyRoutes.remove(message.getMessageID());
        if (route != null) {
            route.link.write(toFrame(Frame.REPLY, message));
            return;
        }
        originates = true;
        transport.send(toFrame(Frame.ONEWAY, message), destination(message));
    }

    /** Sends and waits for the reply; throws BusException on timeout, TransportException on connection failure. */
    public Message request(Message message, int timeoutMillis) throws BusException {
        checkAlive();
        if (message == null) {
            throw new BusException("message is null");
        }
        originates = true;
        int timeout = timeoutMillis > 0 ? timeoutMillis : DEFAULT_REQUEST_TIMEOUT;
        Frame frame = toFrame(Frame.REQUEST, message);
        frame.timeout = timeout;
        PhysicalDevice destination = destination(message);
        String id = message.getMessageID();
        Pending waiting = new Pending();
        if (pending.putIfAbsent(id, waiting) != null) {
            throw new BusException("a request with message id " + id + " is already waiting");
        }
        try {
            waiting.link = transport.send(frame, destination);
            if (!waiting.link.isOpen() && !waiting.reply.isDone()) {
                throw new TransportException("connection to " + destination + " closed", new ClosedChannelException());
            }
            return toMessage(waiting.reply.get(timeout, TimeUnit.MILLISECONDS));
        } catch (TimeoutException e) {
            throw new BusException("request " + id + " to " + destination + " timed out after " + timeout + " ms");
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof BusException) {
                throw (BusException) cause;
            }
            throw new TransportException("request " + id + " to " + destination + " failed", cause);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new BusException("interrupted while waiting for the reply to " + id, e);
        } finally {
            pending.remove(id);
        }
    }

    /** Drops the device from the table and closes the connection to its address when no other device uses it. */
    public void removeTargetDevice(Device device) {
        deviceTable.removeDevice(device);
        if (device instanceof PhysicalDevice) {
            PhysicalDevice target = (PhysicalDevice) device;
            for (Device d : deviceTable.getDevices()) {
                if (d instanceof PhysicalDevice && target.getPort() == ((PhysicalDevice) d).getPort()
                        && String.valueOf(target.getIp()).equals(String.valueOf(((PhysicalDevice) d).getIp()))) {
                    return;
                }
            }
            transport.disconnect(target.getIp(), target.getPort());
        }
    }

    /** Unbinds, closes connections, fails waiting requests and stops the worker threads. */
    public synchronized void destroy() throws BusException {
        if (!initialized) {
            return;
        }
        initialized = false;
        transport.close();
        workers.shutdown();
        for (Pending p : pending.values()) {
            p.reply.completeExceptionally(new BusException("bus destroyed"));
        }
        replyRoutes.clear();
        registrations.clear();
    }

    // ---------------------------------------------------------------- internals

    private void checkAlive() throws BusException {
        if (!initialized) {
            throw new BusException("bus is not initialized or already destroyed");
        }
    }

    private PhysicalDevice destination(Message message) throws BusException {
        Device device = router.route(message);
        if (!(device instanceof PhysicalDevice)) {
            throw new TransportException("message " + message.getMessageID() + " has no physical destination: " + device);
        }
        return (PhysicalDevice) device;
    }

    private Frame toFrame(byte kind, Message message) throws BusException {
        Frame frame = new Frame();
        frame.kind = kind;
        frame.messageId = message.getMessageID();
        frame.correlationId = message.getCorrelationID();
        frame.errorCode = message.getErrorCode();
        frame.timeout = message.getTimeout();
        frame.source = Frame.wireCopy(message.getDeviceSource());
        frame.destination = Frame.wireCopy(message.getDeviceDestination());
        Object body = message.getBody();
        if (body != null) {
            try {
                frame.body = protocol.encode(body);
            } catch (Exception e) {
                throw new BusException("cannot encode the body (" + body.getClass().getName() + ") of message "
                        + message.getMessageID(), e);
            }
        }
        return frame;
    }

    private Message toMessage(Frame frame) throws BusException {
        Message message = headerOf(frame);
        if (frame.body != null) {
            try {
                message.setBody(protocol.decode(frame.body));
            } catch (Exception e) {
                throw new BusException("cannot decode the body of message " + frame.messageId, e);
            }
        }
        return message;
    }

    private static Message headerOf(Frame frame) {
        Message message = new Message(frame.messageId);
        message.setCorrelationID(frame.correlationId);
        message.setErrorCode(frame.errorCode);
        message.setTimeout(frame.timeout);
        message.setDeviceSource(frame.source);
        message.setDeviceDestination(frame.destination);
        return message;
    }

    /** The listener registered for the device (by value), else the first one. */
    private IMessageListener listenerFor(PhysicalDevice device) {
        Registration first = null;
        for (Registration r : registrations) {
            if (r.device == device || r.device.equals(device)) {
                return r.listener;
            }
            if (first == null) {
                first = r;
            }
        }
        return first == null ? null : first.listener;
    }

    private void dispatch(Runnable task) {
        try {
            workers.execute(task);
        } catch (RejectedExecutionException e) {
            LOG.debug("bus destroyed, message dropped");
        }
    }

    private void sweepReplyRoutes(long now) {
        if (now - lastSweep < 30000) {
            return;
        }
        lastSweep = now;
        for (Iterator<Route> it = replyRoutes.values().iterator(); it.hasNext();) {
            if (it.next().deadline < now) {
                it.remove();
            }
        }
    }

    private final class InboundHandler implements NettyTransport.Inbound {

        @Override
        public void received(Frame frame, Link back, PhysicalDevice registeredAs) {
            if (!initialized) {
                return;
            }
            if (frame.kind == Frame.REPLY) {
                Pending waiting = pending.remove(frame.messageId);
                if (waiting != null) {
                    waiting.reply.complete(frame);
                    return;
                }
            } else if (back != null) {
                long now = System.currentTimeMillis();
                sweepReplyRoutes(now);
                long keep = (frame.timeout > 0 ? frame.timeout : 600000L) + 60000L;
                replyRoutes.put(frame.messageId, new Route(back, now + keep));
            }
            final IMessageListener listener = listenerFor(registeredAs != null ? registeredAs : frame.destination);
            if (listener == null) {
                LOG.warn("no listener for message {} to {}, dropped", frame.messageId, frame.destination);
                return;
            }
            dispatch(() -> {
                try {
                    listener.onMessage(toMessage(frame));
                } catch (Throwable t) {
                    LOG.warn("listener failed on message {}", frame.messageId, t);
                }
            });
        }

        @Override
        public void sendFailed(Frame frame, Throwable cause) {
            if (frame.kind == Frame.REQUEST) {
                Pending waiting = pending.remove(frame.messageId);
                if (waiting != null) {
                    waiting.reply.completeExceptionally(
                            new TransportException("cannot send message " + frame.messageId, cause));
                }
                return;
            }
            if (frame.kind == Frame.REPLY) {
                LOG.warn("cannot send reply {}", frame.messageId, cause);
                return;
            }
            final IMessageListener listener = listenerFor(frame.source);
            if (listener == null) {
                LOG.warn("cannot send message {}", frame.messageId, cause);
                return;
            }
            final Message message = headerOf(frame);
            message.setBody(cause);
            message.setErrorCode(TRANSPORT_ERROR);
            dispatch(() -> {
                try {
                    listener.onError(message);
                } catch (Throwable t) {
                    LOG.warn("listener failed on error of message {}", frame.messageId, t);
                }
            });
        }

        @Override
        public void linkClosed(Link link) {
            for (Map.Entry<String, Pending> e : pending.entrySet()) {
                if (e.getValue().link == link && pending.remove(e.getKey(), e.getValue())) {
                    e.getValue().reply.completeExceptionally(new TransportException(
                            "connection closed before the reply to " + e.getKey(), new ClosedChannelException()));
                }
            }
        }

        @Override
        public boolean originates() {
            return originates;
        }
    }
}
