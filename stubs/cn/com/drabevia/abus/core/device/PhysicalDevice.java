// Stand-in for the maker's ABus message-bus library, which cannot be had.
// PhysicalDevice: a device at ip:port with a logic and a physics name. A bound device makes the
// bus listen on its port. Attachments are local only and never sent.
package cn.com.drabevia.abus.core.device;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PhysicalDevice extends Device {

    private static final long serialVersionUID = 1L;

    private String logicName;
    private String physicsName;
    private String ip;
    private int port;
    private boolean bind;
    private transient Map<String, Object> attachements;

    /** "ip:port/physicsName". */
    @Override
    public Object getIdentify() {
        return ip + ":" + port + "/" + physicsName;
    }

    public String getLogicName() {
        return logicName;
    }

    public void setLogicName(String logicName) {
        this.logicName = logicName;
    }

    public String getPhysicsName() {
        return physicsName;
    }

    public void setPhysicsName(String physicsName) {
        this.physicsName = physicsName;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isBind() {
        return bind;
    }

    public void setBind(boolean bind) {
        this.bind = bind;
    }

    public synchronized void setAttachement(String key, Object value) {
        if (attachements == null) {
            attachements = new ConcurrentHashMap<String, Object>();
        }
        if (value == null) {
            attachements.remove(key);
        } else {
            attachements.put(key, value);
        }
    }

    public synchronized Object getAttachement(String key) {
        return attachements == null ? null : attachements.get(key);
    }

    @Override
    public String toString() {
        return "PhysicalDevice[" + getIdentify() + ", logic=" + logicName + (bind ? ", bind" : "") + "]";
    }
}
