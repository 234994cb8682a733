/*
 * Getter over a parameter map that looks keys up under the application. prefix, so getInt("port",
 * 0) reads application.port.
 */
package cn.com.drabevia.asdk.common.config.getter;

import cn.com.drabevia.asdk.common.config.Getter;

import java.util.Map;

public class ApplicationGetter extends Getter {

    private Map<String, Object> parameters;

    public ApplicationGetter(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected <T> T get(String key) {
        return (T) this.parameters.get("application." + key);
    }

}
