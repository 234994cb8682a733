/*
 * Tracks provider URIs for each scenario in a concurrent map whose keys are Base62x-encoded
 * scenario names. The get, containsKey and put methods encode the caller's original name before
 * touching the map. The remove and replace methods instead walk every entry, decode each key, and
 * act on every entry whose decoded name starts with the given service name. toMap hands out the
 * map itself, so its keys appear in encoded form.
 */
package cn.com.drabevia.asdk.registry.consul.model;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.registry.consul.util.Base62XUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class ProviderInfoTable {

    // 场景标识（Base62x编码后）到服务提供者集合的映射
    private final ConcurrentMap<String, Set<URI>> SCENARIO_PROVIDE_MAP = new ConcurrentHashMap<>(64);

    public Set<URI> get(String scenarioName) {
        String encodedKey = Base62XUtil.encode(scenarioName);
        return SCENARIO_PROVIDE_MAP.get(encodedKey);
    }

    public boolean containsKey(String scenarioName) {
        String encodedKey = Base62XUtil.encode(scenarioName);
        return SCENARIO_PROVIDE_MAP.containsKey(encodedKey);
    }

    /**
     * Returns the internal map rather than a copy; its keys are encoded names, and any write
     * through it changes this table.
     */
    public Map<String, Set<URI>> toMap() {
        return SCENARIO_PROVIDE_MAP;
    }

    public void put(String originalScenarioName, Set<URI> set) {
        String encodedKey = Base62XUtil.encode(originalScenarioName);
        SCENARIO_PROVIDE_MAP.put(encodedKey, set);
    }

    // 移除给定提供者
    public void remove(String originalServiceName, URI instance) {
        // Matches by string prefix on the decoded name, so service "order" also matches scenario
        // names such as "orderQuery" or "orders".
        Iterator<Map.Entry<String, Set<URI>>> iterator = SCENARIO_PROVIDE_MAP.entrySet().iterator();

        // 所有此服务下场景名都要移除给定提供者
        while (iterator.hasNext()) {
            Map.Entry<String, Set<URI>> next = iterator.next();

            String originalScenarioName = Base62XUtil.decode(next.getKey());
            if (!originalScenarioName.startsWith(originalServiceName)) {
                continue;
            }

            Set<URI> set = next.getValue();
            // Removing a URI that is not in a set changes nothing, and an entry whose set becomes
            // empty stays in the map.
            set.remove(instance);
        }
    }


    /**
     * Adds the instance to the set of every existing scenario whose decoded name starts with the
     * service name; it creates no entry for a scenario that is not already stored.
     */
    public void replace(String originalServiceName, URI instance) {
        Iterator<Map.Entry<String, Set<URI>>> iterator = SCENARIO_PROVIDE_MAP.entrySet().iterator();

        // 所有此服务下场景名都要添加给定提供者
        while (iterator.hasNext()) {
            Map.Entry<String, Set<URI>> next = iterator.next();

            String originalScenarioName = Base62XUtil.decode(next.getKey());
            if (!originalScenarioName.startsWith(originalServiceName)) {
                continue;
            }

            Set<URI> set = next.getValue();
            set.add(instance);
        }
    }

    public void replaceAll(String originalName, Set<URI> providers) {
        // Replaces the whole provider set stored under this key, encoded as get and put encode it.
        put(originalName, providers);
    }
}
