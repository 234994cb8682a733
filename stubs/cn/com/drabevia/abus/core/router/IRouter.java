// Stand-in for the maker's ABus message-bus library, which cannot be had.
// IRouter: picks the device a message is delivered to.
package cn.com.drabevia.abus.core.router;

import cn.com.drabevia.abus.core.device.Device;
import cn.com.drabevia.abus.core.message.Message;

public interface IRouter {

    Device route(Message message);
}
