/*
 * Serves discovery lookups from in-process state rather than a remote registry. One shared
 * instance merges the scenario maps of every wrapped data manager, then resolves a scenario's
 * system code to the provider URIs held by EsbLocalMemoryRegistry. Data managers join through wrap
 * and leave when they report DESTROYED. Lifecycle, locking and key-setting calls do nothing, and
 * every answer is rebuilt from the shared maps on each call.
 */
package cn.com.drabevia.asdk.registry.local;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.lifecycle.ILifecycleListener;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleEvent;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleState;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.core.ComplexDiscoveryClient;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.configuration.bean.Scenarios;
import cn.com.drabevia.asdk.core.registry.DiscoveryClient;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class EsbLocalMemoryDiscovery implements ComplexDiscoveryClient, DiscoveryClient {
    private static final Logger logger = LoggerFactory.getLogger(EsbLocalMemoryDiscovery.class);

    private static final EsbLocalMemoryDiscovery ESB_LOCAL_MEMORY_DISCOVERY = new EsbLocalMemoryDiscovery();

    /**
     * Shared by all callers. It is a concurrent set so that wrap and the destroy listener can
     * change it while lookups iterate over it.
     */
    private static final Set<IDataManager> DATA_MANAGERS = ConcurrentHashMap.newKeySet();

    private EsbLocalMemoryDiscovery() {
    }

    public static EsbLocalMemoryDiscovery getInstance() {
        return ESB_LOCAL_MEMORY_DISCOVERY;
    }

    @Override
    public void wrap(IDataManager dataManager) {
        // The listener is added before the manager joins the set, so the manager's own destruction
        // removes it again.
        dataManager.addLifecycleListener(new ILifecycleListener() {

            @Override
            public void lifecycleEvent(LifecycleEvent event) {
                if (LifecycleState.DESTROYED == event.getState()) {
                    DATA_MANAGERS.remove(dataManager);
                }
            }

        });

        DATA_MANAGERS.add(dataManager);
    }

    /**
     * Merged afresh on every call. When two managers share a key, the one iterated last wins, and
     * set iteration order is unspecified.
     */
    private Map<String, Scenarios> getAllScenarios() {
        Map<String, Scenarios> allScenariosMap = new HashMap<>();
        for (IDataManager dataManager : DATA_MANAGERS) {
            Map<String, Scenarios> tempMap = dataManager.allScenarios();
            allScenariosMap.putAll(tempMap);
        }
        return allScenariosMap;
    }

    @Override
    public Set<URI> getInstances(String identify, String protocol) {
        Map<String, Scenarios> allScenariosMap = getAllScenarios();
        Scenarios scenarios = allScenariosMap.get(identify);
        if (scenarios != null && StringUtils.isNotEmpty(scenarios.getSystemcode())) {
            Set<URI> uriSet = EsbLocalMemoryRegistry.PROVIDER_SYSTEM_URIS_MAP.get(scenarios.getSystemcode());
            if (uriSet == null) {
                return new HashSet<>();
            }
            // Copied so callers cannot change the registry's live set.
            return new HashSet<>(uriSet);
        }
        return new HashSet<>();
    }

    @Override
    public Set<String> keys() {
        return new HashSet<>(getAllScenarios().keySet());
    }

    @Override
    public void keys(Set<String> keys) {
        // nothing
    }

    @Override
    public boolean checkLazy(String key) {
        // True when any wrapped manager knows the key.
        return getAllScenarios().get(key) != null;
    }

    @Override
    public boolean isSinceModified(long timestamp) {
        // always treated as modified
        return true;
    }

    @Override
    public Map<String, Set<URI>> getServices() {
        // Shallow copy: the map is new, but its values are the registry's live URI sets.
        return new HashMap<>(EsbLocalMemoryRegistry.PROVIDER_SYSTEM_URIS_MAP);
    }

    @Override
    public void init() throws LifecycleException {
        // nothing
    }

    @Override
    public void start() throws LifecycleException {
        // nothing
    }

    @Override
    public void suspend() throws LifecycleException {
        // nothing
    }

    @Override
    public void resume() throws LifecycleException {
        // nothing
    }

    @Override
    public void destroy() throws LifecycleException {
        // nothing
    }

    @Override
    public void addLifecycleListener(ILifecycleListener listener) {
        // nothing
    }

    @Override
    public void removeLifecycleListener(ILifecycleListener listener) {
        // nothing
    }

    @Override
    public void lock(Set<String> keys) {
        // nothing
    }

}
