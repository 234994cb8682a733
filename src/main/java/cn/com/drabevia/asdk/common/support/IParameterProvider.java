package cn.com.drabevia.asdk.common.support;

import java.util.Map;

public interface IParameterProvider {

    /**
     * ParameterCompose consults lower values first and keeps only one provider per value.
     */
    int order();

    /**
     * Attr
     *
     * @param key key
     * @return 属性
     */
    Attribute<String> get(AttributeKey<String> key);

    Map<String, String> toMap();

}
