/*
 * Keeps ABus-specific call data in the context's attachments under fixed keys: a timeout, the hub
 * device, and the source device. getTimeout returns 0 when no timeout was set, and otherwise reads
 * back the value setTimeout stored, boxed as a Long.
 */
package cn.com.drabevia.asdk.remoting.atg;

import cn.com.drabevia.abus.core.device.Device;
import cn.com.drabevia.asdk.remoting.protocol.invoker.DefaultContext;

import java.util.Map;

public class AtgContext extends DefaultContext {

    private static final String TIMEOUT = "timeout";
    private static final String HUB_DEVICE = "hubDevice";
    private static final String SOURCE_DEVICE = "sourceDevice";

    public AtgContext(Map<String, String> attachment) {
        super(attachment);
    }

    @Override
    public void setTimeout(long timeout) {
        this.setAttach(TIMEOUT, timeout);
    }

    @Override
    public long getTimeout() {
        return getAttach(TIMEOUT) == null ? 0 : (Long) getAttach(TIMEOUT);
    }

    /**
     * Abus Hub device
     */
    public void setDevice(Device device) {
        setAttach(HUB_DEVICE, device);
    }

    public Device getDevice() {
        return (Device) this.getAttach(HUB_DEVICE);
    }

    /**
     * Abus Source device
     */
    public void setSourceDevice(Device device) {
        setAttach(SOURCE_DEVICE, device);
    }

    public Device getSourceDevice() {
        return (Device) this.getAttach(SOURCE_DEVICE);
    }

    /**
     * The hub device doubles as the invocation target, so getTarget returns whatever setDevice
     * last stored.
     */
    @Override
    public Object getTarget() {
        return getDevice();
    }
}
