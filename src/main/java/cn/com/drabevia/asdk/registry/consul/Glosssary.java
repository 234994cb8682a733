/*
 * Holds the keys that callers pass to GlossaryTable.get, while the strings actually sent to Consul
 * live in that table, which has an entry for every constant here. Each constant's value is its own
 * name, except X_CONSUL_INDEX.
 */
package cn.com.drabevia.asdk.registry.consul;

public final class Glosssary {
    public static final String HTTP_PREFIX = "HTTP_PREFIX";
    public static final String AGENT_SERVICE_REGISTER = "AGENT_SERVICE_REGISTER";
    public static final String AGENT_SERVICE_UNREGISTER = "AGENT_SERVICE_UNREGISTER";
    public static final String CATALOG_SERVICE = "CATALOG_SERVICE";
    public static final String CATALOG_NODES = "CATALOG_NODES";
    public static final String HEALTH_NODE = "HEALTH_NODE";
    public static final String HEALTH_SERVICE = "HEALTH_SERVICE";
    public static final String SERF_HEALTH_CHECK_ID = "SERF_HEALTH_CHECK_ID";
    public static final String SERVICE_HEALTH_CHECK_NAME = "SERVICE_HEALTH_CHECK_NAME";
    public static final String CHECK_ID_KEY = "CHECK_ID_KEY";
    public static final String STATUS_KEY = "STATUS_KEY";
    public static final String PASSING_STATUS_KEY = "PASSING_STATUS_KEY";
    public static final String BLOCKING_QUERY_INDEX_PARAM_KEY = "BLOCKING_QUERY_INDEX_PARAM_KEY";
    public static final String BLOCKING_QUERY_WAIT_PARAM_KEY = "BLOCKING_QUERY_WAIT_PARAM_KEY";
    /**
     * This key and its GlossaryTable value are the same text, X-Consul-Index, so a lookup with it
     * returns the key unchanged.
     */
    public static final String X_CONSUL_INDEX = "X-Consul-Index";
    public static final String NODE_NAME_KEY = "NODE_NAME_KEY";
    public static final String DEFAULT_WAIT_TIME = "DEFAULT_WAIT_TIME";
    public static final String SERVICE_ROLE_KEY = "SERVICE_ROLE_KEY";
    public static final String SERVICE_PROVIDER_ROLE_KEY = "SERVICE_PROVIDER_ROLE_KEY";
    public static final String SERVICE_CONSUMER_ROLE_KEY = "SERVICE_CONSUMER_ROLE_KEY";
    public static final String CHECKS_KEY = "CHECKS_KEY";
    public static final String HEALTH_SERVICE_SERVICE_KEY = "HEALTH_SERVICE_SERVICE_KEY";
    public static final String HEALTH_SERVICE_SERVICE_ID_KEY = "HEALTH_SERVICE_SERVICE_ID_KEY";
    public static final String HEALTH_SERVICE_SERVICE_META_KEY = "HEALTH_SERVICE_SERVICE_META_KEY";
}
