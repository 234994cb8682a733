package cn.com.drabevia.asdk.core.remoting;

import java.util.HashMap;
import java.util.Map;

/**
 * Picks settings out of a parameter map.
 */
public class ParameterConfig {
    private static final String BALANCE_PREFIX = "loadbalance.";

    /**
     * The entries whose key starts with "loadbalance.", in a new map.
     */
    public static Map<String, String> balanceConfig(Map<String, String> parameters) {
        Map<String, String> config = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            if (entry.getKey().startsWith(BALANCE_PREFIX)) {
                config.put(entry.getKey(), entry.getValue());
            }
        }
        return config;
    }
}
