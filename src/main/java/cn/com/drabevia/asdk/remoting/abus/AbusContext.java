/*
 * Request context for the bus transport that keeps the timeout and the hub and source devices as
 * attachments of the inherited context, and reports the hub device as the call target.
 */
package cn.com.drabevia.asdk.remoting.abus;

import cn.com.drabevia.abus.core.device.Device;
import cn.com.drabevia.asdk.remoting.protocol.invoker.DefaultContext;

import java.util.Map;

public class AbusContext extends DefaultContext {

    private static final String TIMEOUT = "timeout";
    private static final String HUB_DEVICE = "hubDevice";
    private static final String SOURCE_DEVICE = "sourceDevice";

    public AbusContext(Map<String, String> attachment) {
        super(attachment);
    }

    @Override
    public void setTimeout(long timeout) {
        this.setAttach(TIMEOUT, timeout);
    }

    @Override
    public long getTimeout() {
        // An unset timeout reads as 0; setTimeout stores a boxed long, which is what the Long cast
        // expects.
        return this.getAttach(TIMEOUT) == null ? 0L : (Long) this.getAttach(TIMEOUT);
    }

    public void setDevice(Device device) {
        this.setAttach(HUB_DEVICE, device);
    }

    public Device getDevice() {
        return (Device) this.getAttach(HUB_DEVICE);
    }

    public void setSourceDevice(Device device) {
        this.setAttach(SOURCE_DEVICE, device);
    }

    public Device getSourceDevice() {
        return (Device) this.getAttach(SOURCE_DEVICE);
    }

    /**
     * The target is the hub device, not the source device, and is null until setDevice is called.
     */
    @Override
    public Object getTarget() {
        return getDevice();
    }
}
