// Stand-in for the maker's ABus message-bus library, which cannot be had.
// DefaultRouter: delivers every message to its own destination device.
package cn.com.drabevia.abus.core.router;

import cn.com.drabevia.abus.core.device.Device;
import cn.com.drabevia.abus.core.message.Message;

public class DefaultRouter implements IRouter {

    @Override
    public Device route(Message message) {
        return message.getDeviceDestination();
    }
}
