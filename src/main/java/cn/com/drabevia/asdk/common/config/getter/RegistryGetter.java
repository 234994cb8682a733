/*
 * Getter over a parameter map that looks keys up under the registry. prefix, so get("address",
 * null) reads registry.address.
 */
package cn.com.drabevia.asdk.common.config.getter;

import cn.com.drabevia.asdk.common.config.Getter;

import java.util.Map;

public class RegistryGetter extends Getter {

    private Map<String, Object> parameters;

    public RegistryGetter(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected <T> T get(String key) {
        return (T) this.parameters.get("registry." + key);
    }

}
