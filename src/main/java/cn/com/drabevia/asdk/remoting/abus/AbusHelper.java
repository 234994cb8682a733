/*
 * Builds one bus instance from a service URI and registers a physical device on it to receive all
 * message types. init runs once per helper, guarded by a compare-and-set flag. It reads host,
 * port, thread, heartbeat and transport settings and picks a transport. It then builds the bus
 * with a load balancer, Hessian protocol, router and the shared device table, and names the
 * device. register does nothing until init has run, and close destroys the bus.
 */
package cn.com.drabevia.asdk.remoting.abus;

import cn.com.drabevia.abus.core.ABus;
import cn.com.drabevia.abus.core.BusException;
import cn.com.drabevia.abus.core.device.DefaultDeviceTable;
import cn.com.drabevia.abus.core.device.DeviceFactory;
import cn.com.drabevia.abus.core.device.DeviceTable;
import cn.com.drabevia.abus.core.device.PhysicalDevice;
import cn.com.drabevia.abus.core.loadbalancer.DefaultLoadBalancer;
import cn.com.drabevia.abus.core.message.IMessageListener;
import cn.com.drabevia.abus.core.message.MessageType;
import cn.com.drabevia.abus.core.router.DefaultRouter;
import cn.com.drabevia.abus.core.router.IRouter;
import cn.com.drabevia.abus.core.transport.ITransport;
import cn.com.drabevia.abus.core.transport.TransportType;
import cn.com.drabevia.abus.transport.NettyTransportConfigOptions;
import cn.com.drabevia.abus.transport.common.TransportFactory;
import cn.com.drabevia.abus.transport.socket.Hession2Protocol;
import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.Environments;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.core.RunningMode;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Description:ABus帮助类
 */
public class AbusHelper {

    private static final Logger logger = LoggerFactory.getLogger(AbusHelper.class);

    private ABus agreeBus;

    private PhysicalDevice device;

    private DefaultLoadBalancer loadBalanceWapper;

    /**
     * Passed to the bus builder in init and exposed by getDeviceTable.
     */
    public DeviceTable deviceTable = new DefaultDeviceTable();

    private AtomicBoolean init = new AtomicBoolean(false);

    private URI uri;

    private String host;
    private int port;

    /**
     * 初始化ABUS框架
     * 
     * @param uri
     * @param protocol
     */
    public void init(URI uri, AbusProtocol protocol) {
        // 如果已经初始化，无需重复，并发调用时通过CAS保证初始化操作单例
        if (!init.compareAndSet(false, true)) {
            // Only the first caller proceeds; the flag is set before any work, so a later call
            // returns even if the first init threw.
            return;
        }
        this.uri = uri;
        host = uri.getParameter(Constants.PROTOCOL_HOST_KEY);
        // The port falls back to the protocol's default when the URI lacks one.
        port = uri.getParameter(Constants.PROTOCOL_PORT_KEY, protocol.getDefaultPort());

        // Defaults when absent: 0 io threads, heartbeat 5, transport type "long", and binding on.
        int ioThreads = uri.getParameter(Constants.PROTOCOL_TRANSPORT_IOTHREADS, 0);
        int heartBeatInterval = uri.getParameter(Constants.PROTOCOL_TRANSPORT_HEARTBEAT_KEY, 5);
        String transporttype = uri.getParameter(Constants.PROTOCOL_TRANSPRT_TYPE_KEY, "long");

        boolean bind = uri.getParameter(Constants.PROTOCOL_BIND_KEY, true);

        loadBalanceWapper = new DefaultLoadBalancer();

        Hession2Protocol hessianProtocol = new Hession2Protocol();

        NettyTransportConfigOptions options = null;
        // Netty options are built only for the two socket types; the local transport gets none.
        if ("short".equalsIgnoreCase(transporttype) || "long".equalsIgnoreCase(transporttype)) {
            options = new NettyTransportConfigOptions();
            options.setIoThreads(ioThreads);
            options.setHeartBeatInterval(heartBeatInterval);
        }
        ITransport transport = null;
        // Environment flag passed to the transport factory, true when unset.
        boolean isLocal = Environments.getEnv("asdk.abus.local", true);
        // Any type other than "short" or "local", including an unrecognised one, selects the long
        // socket transport.
        if("short".equalsIgnoreCase(transporttype)) {
            transport = TransportFactory.getTransport(TransportType.SHORT_SOCKET, isLocal);
            transport.configOptions(options);
        } else if("local".equalsIgnoreCase(transporttype)) {
            transport = TransportFactory.getTransport(TransportType.LOCAL, isLocal);
        } else {
            transport = TransportFactory.getTransport(TransportType.LONG_SOCKET, isLocal);
            transport.configOptions(options);
        }
        
        IRouter router = new DefaultRouter();

        try {
            agreeBus = new ABus.Initializer().loadbalancer(loadBalanceWapper).protocol(hessianProtocol)
                    .transport(transport).router(router).setDeviceTable(deviceTable).initialize();
        } catch (BusException e) {
            String exeStr = "ABus initial failed by exception:";
            logger.debug(exeStr, e);
            throw new RuntimeException(exeStr, e);
        }

        // A port below 1 counts as unset. For example, port 0 or a blank host gives the default
        // physical device; otherwise the device is built on the configured host and port.
        String portvar = String.valueOf(port);
        if (port < 1) {
            portvar = null;
        }
        if (StringUtils.isBlank(host) || StringUtils.isBlank(portvar)) {
            device = DeviceFactory.getPhysicalDevice();
        } else {
            device = DeviceFactory.getPhysicalDevice(host, port);
        }
        // Binding is only switched on here; a false setting leaves the device's own default.
        if (bind) {
            device.setBind(true);
        }
        String systemcode = uri.getSystemCode();

        // Explicit logic and physical names from the URI win; a missing one is generated from the
        // system code and URI.
        String logicName = uri.getParameter(Constants.PROTOCOL_LOGIC_DEVICE_KEY, null);
        String deviceName = uri.getParameter(Constants.PROTOCOL_PHY_DEVICE_KEY, null);

        // 如果用户没有配置，框架自动配置
        if (logicName == null) {
            device.setLogicName(generateLogicName(systemcode, uri));
        } else {
            device.setLogicName(logicName);
        }

        if (deviceName != null) {
            device.setPhysicsName(deviceName);
        } else {
            String name = generateDeviceName(systemcode, uri);
            device.setPhysicsName(name);
        }

    }

    public void register(IMessageListener listener) {
        // Returns without registering when init has not run.
        if (!init.get()) {
            return;
        }
        try {
            // 接口导出只需注册机物理设备，逻辑设备可以动态添加,消息类型:所有类型的消息
            agreeBus.register(device, MessageType.ALL, listener);
            logger.info("systemcode = [" + uri.getSystemCode() + "] export on [port=" + port + "] success!");
        } catch (BusException e) {
            // Bus failures are logged and wrapped in a RuntimeException; other runtime exceptions
            // pass through unchanged.
            logger.error("ABus register [device = " + device + "] failed by exception:", e);
            throw new RuntimeException(e);
        } catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * 生成标准格式的物理设备名
     * 
     * @param systemcode
     * @param uri
     * @return
     */
    private String generateDeviceName(String systemcode, URI uri) {
        StringBuilder deviceName = new StringBuilder();
        deviceName.append("physic_");
        // In FULL mode the name is physic_ plus system code and the URI service key. Otherwise it
        // is built from service and version: service OrderService and version 1.0 give
        // physic_OrderService_1.0, the same as generateDefaultDeviceName.
        if (RunningMode.current() == RunningMode.FULL) {
            deviceName.append(systemcode).append("_").append(uri.toServiceKey());
        } else {
            deviceName.append(uri.getService()).append("_").append(uri.getVersion());
        }
        return deviceName.toString();
    }

    /**
     * 生成标准格式的物理设备名
     * 
     * @param service
     * @param version
     * @return
     */
    public static String generateDefaultDeviceName(String service, String version) {
        StringBuilder deviceName = new StringBuilder();
        deviceName.append("physic_").append(service).append("_").append(version);
        return deviceName.toString();
    }

    /**
     * 生成标准的逻辑设备名
     * 
     * @param systemcode
     * @param uri
     * @return
     */
    private String generateLogicName(String systemcode, URI uri) {
        StringBuilder deviceName = new StringBuilder();
        deviceName.append("logic_");
        // Only FULL mode inserts the system code: SYS, OrderService and 1.0 give
        // logic_SYS_OrderService_1.0, while other modes give logic_OrderService_1.0, like
        // generateDefaultLogicName.
        if (RunningMode.current() == RunningMode.FULL) {
            deviceName.append(systemcode).append("_");
        }
        deviceName.append(uri.getService()).append("_").append(uri.getVersion());
        return deviceName.toString();
    }

    /**
     * 生成标准格式的逻辑设备名
     * 
     * @param service
     * @param version
     * @return
     */
    public static String generateDefaultLogicName(String service, String version) {
        StringBuilder deviceName = new StringBuilder();
        deviceName.append("logic_").append(service).append("_").append(version);
        return deviceName.toString();
    }

    public ABus getAgreeBus() {
        return agreeBus;
    }

    public PhysicalDevice getDevice() {
        return device;
    }

    public DeviceTable getDeviceTable() {
        return deviceTable;
    }

    /**
     * A bus failure on destroy surfaces as an IOException.
     */
    public void close() throws IOException {
        try {
            agreeBus.destroy();
            if (logger.isInfoEnabled()) {
                logger.info("ABUS资源释放成功");
            }
        } catch (BusException e) {
            throw new IOException(e);
        }
    }

}
