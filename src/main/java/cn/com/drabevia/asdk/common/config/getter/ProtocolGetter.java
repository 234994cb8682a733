/*
 * Getter over a parameter map that looks keys up under the protocol. prefix, so getInt("port", 0)
 * reads protocol.port.
 */
package cn.com.drabevia.asdk.common.config.getter;

import cn.com.drabevia.asdk.common.config.Getter;

import java.util.Map;

public class ProtocolGetter extends Getter {

    private Map<String, Object> parameters;

    public ProtocolGetter(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected <T> T get(String key) {
        return (T) this.parameters.get("protocol." + key);
    }

}
