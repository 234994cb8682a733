// Stand-in for the maker's ABus message-bus library, which cannot be had.
// DeviceFactory: makes physical devices. A device without host (ip null) means this host; when
// bound it listens on all interfaces.
package cn.com.drabevia.abus.core.device;

public final class DeviceFactory {

    private DeviceFactory() {
    }

    /** A device without host and port (a bound port-0 device listens on a free port). */
    public static PhysicalDevice getPhysicalDevice() {
        return getPhysicalDevice(null, 0);
    }

    /** host null: this host, all interfaces when bound. */
    public static PhysicalDevice getPhysicalDevice(String host, int port) {
        PhysicalDevice device = new PhysicalDevice();
        device.setIp(host);
        device.setPort(port);
        return device;
    }
}
