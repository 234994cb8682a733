// Stand-in for the maker's ABus message-bus library, which cannot be had.
// DeviceTable: the target devices a bus knows about.
package cn.com.drabevia.abus.core.device;

import java.util.Collection;

public interface DeviceTable {

    void addDevice(Device device);

    void removeDevice(Device device);

    Collection<Device> getDevices();
}
