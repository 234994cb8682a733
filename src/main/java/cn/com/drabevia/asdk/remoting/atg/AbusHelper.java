/*
 * Builds and owns one ABus instance, configured from a service URI, and the physical device it
 * registers under. init reads the host, port, IO thread count, heartbeat interval, transport type
 * and bind flag from the URI. It then wires a load balancer, the protobuf protocol, a transport, a
 * router and the shared device table into the bus, and finally creates and names the device. init
 * runs at most once per instance, register does nothing before it, and close tears the bus down.
 * The static name builders give the same names init generates outside FULL running mode.
 */
package cn.com.drabevia.asdk.remoting.atg;

import cn.com.drabevia.abus.core.ABus;
import cn.com.drabevia.abus.core.BusException;
import cn.com.drabevia.abus.core.device.DefaultDeviceTable;
import cn.com.drabevia.abus.core.device.DeviceFactory;
import cn.com.drabevia.abus.core.device.DeviceTable;
import cn.com.drabevia.abus.core.device.PhysicalDevice;
import cn.com.drabevia.abus.core.loadbalancer.DefaultLoadBalancer;
import cn.com.drabevia.abus.core.message.IMessageListener;
import cn.com.drabevia.abus.core.message.MessageType;
import cn.com.drabevia.abus.core.protocol.IProtocol;
import cn.com.drabevia.abus.core.router.DefaultRouter;
import cn.com.drabevia.abus.core.router.IRouter;
import cn.com.drabevia.abus.core.transport.ITransport;
import cn.com.drabevia.abus.core.transport.ITransportOptions;
import cn.com.drabevia.abus.core.transport.TransportType;
import cn.com.drabevia.abus.transport.NettyTransportConfigOptions;
import cn.com.drabevia.abus.transport.common.TransportFactory;
import cn.com.drabevia.abus.transport.socket.ProtoBufProtocol;
import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.Environments;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.core.RunningMode;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class AbusHelper {

    private static final Logger logger = LoggerFactory.getLogger(AbusHelper.class);

    /**
     * Created eagerly, so the same table object goes to the bus in init and is returned by
     * getDeviceTable.
     */
    public DeviceTable deviceTable = new DefaultDeviceTable();

    private ABus eABus;

    private PhysicalDevice device;

    private DefaultLoadBalancer loadBalanceWapper;

    /**
     * Guards init so only the first call configures this helper; later calls return without
     * touching any field.
     */
    private AtomicBoolean init = new AtomicBoolean(false);
    private URI uri;
    private String host;
    private int port;

    public AbusHelper() {
    }

    public void init(URI uri, AtgProtocol protocol) {
        // compareAndSet sets the flag before any work, so a concurrent or repeated init returns at
        // once, even if the first call later throws.
        if (!this.init.compareAndSet(false, true))
            return;
        this.uri = uri;
        // 服务端IP信息
        host = uri.getParameter(Constants.PROTOCOL_HOST_KEY);

        // 服务端绑定端口信息
        port = uri.getParameter(Constants.PROTOCOL_PORT_KEY, protocol.getDefaultPort());

        // 传输层IO啊线程数量
        int ioThreads = uri.getParameter(Constants.PROTOCOL_TRANSPORT_IOTHREADS, 0);

        // 长连接客户端心跳间隔
        int heartBeatInterval = uri.getParameter(Constants.PROTOCOL_TRANSPORT_HEARTBEAT_KEY, 5);

        // 传输层类型
        String transporttype = uri.getParameter(Constants.PROTOCOL_TRANSPRT_TYPE_KEY, "long");

        // Defaults to true, so the device is marked bound unless the URI sets the bind parameter
        // to false.
        boolean bind = uri.getParameter(Constants.PROTOCOL_BIND_KEY, true);

        loadBalanceWapper = new DefaultLoadBalancer();

        // Protocol
        ProtoBufProtocol eprotocol = new ProtoBufProtocol();

        NettyTransportConfigOptions options = null;
        // Netty options are built only for the two socket types; the local transport gets none and
        // never has configOptions called on it.
        if ("short".equalsIgnoreCase(transporttype) || "long".equalsIgnoreCase(transporttype)) {
            options = new NettyTransportConfigOptions();
            options.setIoThreads(ioThreads);
            options.setHeartBeatInterval(heartBeatInterval);
        }

        // Transport
        ITransport transport = null;
        // 是否在同JVM，如果是，优先走本地
        boolean isLocal = Environments.getEnv(ATG_ABUS_LOCAL, true);
        // Matching ignores case; any value other than short or local, including the default long,
        // selects the long-socket transport.
        if ("short".equalsIgnoreCase(transporttype)) {
            transport = TransportFactory.getTransport(TransportType.SHORT_SOCKET, isLocal);
            transport.configOptions(options);
        } else if ("local".equalsIgnoreCase(transporttype)) {
            transport = TransportFactory.getTransport(TransportType.LOCAL, isLocal);
        } else {
            transport = TransportFactory.getTransport(TransportType.LONG_SOCKET, isLocal);
            transport.configOptions(options);
        }

        // Router
        IRouter router = new DefaultRouter();

        // ABus
        try {
            // The bus is assembled from the pieces built above. A BusException is logged at debug
            // level and rethrown unchecked, and because the init flag is already set, a later init
            // call will not try again.
            this.eABus = new ABus.Initializer().loadbalancer(loadBalanceWapper).protocol(eprotocol)
                    .transport(transport).router(router).setDeviceTable(deviceTable).initialize();
        } catch (BusException e) {
            String exeStr = "ABus initial failed by exception:";
            logger.debug(exeStr, e);
            throw new RuntimeException(exeStr, e);
        }

        // 节点
        String portvar = String.valueOf(port);
        // A port below 1 counts as absent: with port 0, portvar becomes null and the default
        // physical device is used instead of host and port.
        if (port < 1) {
            portvar = null;
        }
        if (StringUtils.isBlank(host) || StringUtils.isBlank(portvar)) {
            this.device = DeviceFactory.getPhysicalDevice();
        } else {
            this.device = DeviceFactory.getPhysicalDevice(host, port);
        }
        if (bind) {
            this.device.setBind(true);
        }

        // 逻辑节点名称
        String systemcode = uri.getSystemCode();
        String logicName = uri.getParameter(Constants.PROTOCOL_LOGIC_DEVICE_KEY, null);
        // 物理节点名称
        String deviceName = uri.getParameter(Constants.PROTOCOL_PHY_DEVICE_KEY, null);
        // A logic device name given in the URI wins; otherwise one is generated. For example,
        // service svc and version 1.0 give logic_svc_1.0, or logic_S_svc_1.0 with system code S in
        // FULL mode.
        if (logicName == null) {
            this.device.setLogicName(generateLogicName(systemcode, uri));
        } else {
            this.device.setLogicName(logicName);
        }

        // Same rule for the physical name: the URI value is used if present, otherwise
        // generateDeviceName builds one.
        if (deviceName != null) {
            this.device.setPhysicsName(deviceName);
        } else {
            String name = generateDeviceName(systemcode, uri);
            this.device.setPhysicsName(name);
        }
    }

    /**
     * Registers the listener for every message type on this helper's device, and does nothing when
     * init has not run. A BusException is logged and rethrown unchecked.
     */
    public void register(IMessageListener listener) {
        if (!this.init.get())
            return;
        try {
            this.eABus.register(this.device, MessageType.ALL, listener);
            logger.info("systemcode = [" + uri.getSystemCode() + "] export on [port=" + port + "] success!");
        } catch (BusException e) {
            logger.error("ABus register [device = " + device + "] failed by exception:", e);
            throw new RuntimeException(e);
        } catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * In FULL mode the name is physic_ plus the system code, an underscore and the URI's service
     * key; otherwise it is physic_ plus service and version, e.g. physic_svc_1.0.
     */
    private String generateDeviceName(String systemcode, URI uri) {
        StringBuilder deviceName = new StringBuilder();
        deviceName.append("physic_");
        if (RunningMode.current() == RunningMode.FULL) {
            deviceName.append(systemcode).append(LINE).append(uri.toServiceKey());
        } else {
            deviceName.append(uri.getService()).append(LINE).append(uri.getVersion());
        }
        return deviceName.toString();
    }

    /**
     * Gives the same output as generateDeviceName outside FULL mode, so a provider's physical name
     * can be predicted from service and version alone.
     */
    public static String generateDefaultDeviceName(String service, String version) {
        StringBuilder deviceName = new StringBuilder();
        deviceName.append("physic_").append(service).append(LINE).append(version);
        return deviceName.toString();
    }

    private String generateLogicName(String systemcode, URI uri) {
        StringBuilder deviceName = new StringBuilder();
        deviceName.append("logic_");
        if (RunningMode.current() == RunningMode.FULL) {
            deviceName.append(systemcode).append(LINE);
        }
        deviceName.append(uri.getService()).append(LINE).append(uri.getVersion());
        return deviceName.toString();
    }

    /**
     * Gives the same output as generateLogicName outside FULL mode, e.g. logic_svc_1.0 for service
     * svc and version 1.0.
     */
    public static String generateDefaultLogicName(String service, String version) {
        StringBuilder deviceName = new StringBuilder();
        deviceName.append("logic_").append(service).append(LINE).append(version);
        return deviceName.toString();
    }

    public ABus getAgreeBus() {
        return eABus;
    }

    public PhysicalDevice getDevice() {
        return device;
    }

    public DeviceTable getDeviceTable() {
        return deviceTable;
    }

    private static final String ATG_ABUS_LOCAL = "asdk.abus.local";
    private static final String LINE = "_";

    /**
     * Destroys the bus and reports a BusException as an IOException, so callers handle it like any
     * closeable resource failure.
     */
    public void close() throws IOException {
        try {
            this.eABus.destroy();
            if (logger.isInfoEnabled())
                logger.info("ABUS资源释放成功");
        } catch (BusException e) {
            throw new IOException(e);
        }
    }
}
