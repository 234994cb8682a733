// Stand-in for the maker's ABus message-bus library, which cannot be had.
// ProtoMessage: a body of named byte arrays, carried by ProtoBufProtocol. It is a Map, so the
// receiver sees a java.util.Map with byte[] values.
package cn.com.drabevia.abus.core.protocol;

import java.util.HashMap;
import java.util.Map;

public class ProtoMessage extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public ProtoMessage() {
    }

    public void set(String key, byte[] value) {
        put(key, value);
    }

    public Map<String, Object> data() {
        return this;
    }
}
