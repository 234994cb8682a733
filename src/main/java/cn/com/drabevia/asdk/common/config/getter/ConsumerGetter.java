/*
 * Getter that reads keys straight from the given map with no prefix; the map is not copied, so
 * later changes to it show through.
 */
package cn.com.drabevia.asdk.common.config.getter;

import cn.com.drabevia.asdk.common.config.Getter;

import java.util.Map;

public class ConsumerGetter extends Getter {

    private Map<String, Object> parameters;

    public ConsumerGetter(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected <T> T get(String key) {
        return (T) this.parameters.get(key);
    }

}
