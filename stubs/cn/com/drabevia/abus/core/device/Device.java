// Stand-in for the maker's ABus message-bus library, which cannot be had.
// Device: an addressable end of the bus. Carries string parameters that travel with messages;
// equality and hash code follow getIdentify(), so equal addresses give equal devices.
package cn.com.drabevia.abus.core.device;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Device implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> prams = new LinkedHashMap<String, String>();

    /** A value that names this device; equal identities mean the same device. */
    public abstract Object getIdentify();

    public String getPrams(String key) {
        synchronized (prams) {
            return prams.get(key);
        }
    }

    public void putPrams(String key, String value) {
        synchronized (prams) {
            prams.put(key, value);
        }
    }

    /** Copy of all parameters (used to put them on the wire). */
    public Map<String, String> getAllPrams() {
        synchronized (prams) {
            return new LinkedHashMap<String, String>(prams);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        Object id = getIdentify();
        return id == null ? ((Device) obj).getIdentify() == null : id.equals(((Device) obj).getIdentify());
    }

    @Override
    public int hashCode() {
        Object id = getIdentify();
        return id == null ? 0 : id.hashCode();
    }
}
