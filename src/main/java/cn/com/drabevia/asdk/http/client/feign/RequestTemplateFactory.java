package cn.com.drabevia.asdk.http.client.feign;

import feign.RequestTemplate;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the request template of one call from its arguments.
 */
public interface RequestTemplateFactory {

    /**
     * Template variables of the current call that are not method arguments (e.g. "service" and
     * "scenario"); every thread starts with an empty map.
     */
    ThreadLocal<Map<String, Object>> dynamicParam = ThreadLocal.withInitial(HashMap::new);

    RequestTemplate create(Object[] argv);

}
