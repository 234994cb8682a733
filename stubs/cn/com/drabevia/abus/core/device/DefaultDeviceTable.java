// Stand-in for the maker's ABus message-bus library, which cannot be had.
// DefaultDeviceTable: a thread-safe set of devices (equal devices are kept once).
package cn.com.drabevia.abus.core.device;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultDeviceTable implements DeviceTable {

    private final Set<Device> devices = ConcurrentHashMap.newKeySet();

    @Override
    public void addDevice(Device device) {
        if (device != null) {
            devices.add(device);
        }
    }

    @Override
    public void removeDevice(Device device) {
        if (device != null) {
            devices.remove(device);
        }
    }

    @Override
    public Collection<Device> getDevices() {
        return new ArrayList<Device>(devices);
    }
}
