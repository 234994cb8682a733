/*
 * Resolves the symbolic keys in Glosssary to the literal strings used against the Consul HTTP API:
 * the URL prefix, endpoint paths, JSON field names, blocking-query parameter names, the default
 * wait and the service role values. The map is filled once in the static initializer and is only
 * read afterwards, through the two get methods.
 */
package cn.com.drabevia.asdk.registry.consul;

import java.util.HashMap;
import java.util.Map;

public final class GlossaryTable {
    
    /**
     * The 24 entries under capacity 64 stay below the 48-entry resize threshold of the default
     * 0.75 load factor.
     */
    private static final Map<String, String> GLOSSARY_TABLE = new HashMap<>(64);
    
    static {
        GLOSSARY_TABLE.put(Glosssary.HTTP_PREFIX, "http://");
        GLOSSARY_TABLE.put(Glosssary.AGENT_SERVICE_REGISTER, "/v1/agent/service/register");
        GLOSSARY_TABLE.put(Glosssary.CATALOG_SERVICE, "/v1/catalog/service/");
        GLOSSARY_TABLE.put(Glosssary.CATALOG_NODES, "/v1/catalog/nodes");
        GLOSSARY_TABLE.put(Glosssary.HEALTH_NODE, "/v1/health/node/");
        GLOSSARY_TABLE.put(Glosssary.HEALTH_SERVICE, "/v1/health/service/");
        GLOSSARY_TABLE.put(Glosssary.SERF_HEALTH_CHECK_ID, "serfHealth");
        GLOSSARY_TABLE.put(Glosssary.SERVICE_HEALTH_CHECK_NAME, "Health Check for AFA");
        GLOSSARY_TABLE.put(Glosssary.CHECK_ID_KEY, "CheckID");
        GLOSSARY_TABLE.put(Glosssary.STATUS_KEY, "Status");
        GLOSSARY_TABLE.put(Glosssary.PASSING_STATUS_KEY, "passing");
        GLOSSARY_TABLE.put(Glosssary.BLOCKING_QUERY_INDEX_PARAM_KEY, "index");
        GLOSSARY_TABLE.put(Glosssary.BLOCKING_QUERY_WAIT_PARAM_KEY, "wait");
        GLOSSARY_TABLE.put(Glosssary.X_CONSUL_INDEX, "X-Consul-Index");
        GLOSSARY_TABLE.put(Glosssary.NODE_NAME_KEY, "Node");
        GLOSSARY_TABLE.put(Glosssary.DEFAULT_WAIT_TIME, "1m");
        GLOSSARY_TABLE.put(Glosssary.SERVICE_ROLE_KEY, "service.role");
        GLOSSARY_TABLE.put(Glosssary.SERVICE_PROVIDER_ROLE_KEY, "provider");
        GLOSSARY_TABLE.put(Glosssary.SERVICE_CONSUMER_ROLE_KEY, "consumer");
        GLOSSARY_TABLE.put(Glosssary.CHECKS_KEY, "Checks");
        GLOSSARY_TABLE.put(Glosssary.HEALTH_SERVICE_SERVICE_KEY, "Service");
        GLOSSARY_TABLE.put(Glosssary.HEALTH_SERVICE_SERVICE_ID_KEY, "ID");
        GLOSSARY_TABLE.put(Glosssary.HEALTH_SERVICE_SERVICE_META_KEY, "Meta");
        GLOSSARY_TABLE.put(Glosssary.AGENT_SERVICE_UNREGISTER, "/v1/agent/service/deregister/");
    }
    
    /**
     * Returns null for a key with no entry.
     */
    public static String get(String glossary) {
        return GLOSSARY_TABLE.get(glossary);
    }
    
    /**
     * Falls back to String.valueOf of the default, so get("UNKNOWN", 5) yields "5" and a null
     * default yields the four-character string "null". A key that is present ignores the default.
     */
    public static String get(String glossary, Object defaultVal) {
        String str;
        return (str = GLOSSARY_TABLE.get(glossary)) == null ? String.valueOf(defaultVal) : str;
    }
    
}
