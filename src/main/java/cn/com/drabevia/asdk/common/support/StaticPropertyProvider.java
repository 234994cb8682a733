/*
 * Loads parameters lazily from a property source that subclasses supply, and caches them in an
 * AttributeMap. The first get for a key reads getProperty(prefix() + key.name()), and later calls
 * reuse the stored attribute. toMap returns the map's content, which this class fills only through
 * get. order() places every subclass at 40 plus its _order(), so an _order() of 5 gives 45.
 */
package cn.com.drabevia.asdk.common.support;

import java.util.Map;

public abstract class StaticPropertyProvider implements IParameterProvider {

    private final AttributeMap map = new AttributeMap();

    @Override
    public Attribute<String> get(AttributeKey<String> key) {
        if (key == null) {
            return null;
        }
        if (!map.hasAttr(key)) {
            map.attr(key).set(getProperty(prefix() + key.name()));
        }
        return map.attr(key);
    }


    protected abstract String getProperty(String key);

    @Override
    public Map<String, String> toMap() {
        return map.toMap();
    }

    protected String prefix() {
        return "asdk.runtime.";
    }

    @Override
    public final int order() {
        return 40 + _order();
    }

    protected abstract int _order();
}
