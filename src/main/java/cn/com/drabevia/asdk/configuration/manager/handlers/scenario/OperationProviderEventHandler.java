/*
 * Caches operation providers per scenario, as a map from a scenario key to an inner map keyed by
 * system code. refresh fills the inner map for the key that notify.toString() gives, while get
 * looks it up with Scenarios.toBuildkey. The two must produce the same string for a lookup to hit.
 */
package cn.com.drabevia.asdk.configuration.manager.handlers.scenario;

import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.configuration.manager.ScenarioEventHandler;
import cn.com.drabevia.asdk.configuration.manager.handlers.SupportHandler;
import cn.com.drabevia.asdk.core.configuration.NotifyBean;
import cn.com.drabevia.asdk.core.configuration.bean.OperationProvider;
import cn.com.drabevia.asdk.core.configuration.bean.Scenarios;
import cn.com.drabevia.asdk.core.remoting.Event;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class OperationProviderEventHandler extends SupportHandler implements ScenarioEventHandler {

    private final ConcurrentMap<String, ConcurrentMap<String, OperationProvider>> relationMap = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(String service, String serviceVersion, String scenario, String scenarioVersion) {
        String key = Scenarios.toBuildkey(service, serviceVersion, scenario, scenarioVersion);
        Map<String, OperationProvider> rules = relationMap.get(key);
        // A miss yields a fresh empty HashMap that is not stored, so callers always get a non-null
        // map, but anything they write to it is lost.
        if (rules == null) {
            rules = new HashMap<>();
        }
        return (T) rules;
    }

    @Override
    public boolean refresh(NotifyBean notify, Event event) {
        List<String> relations = notify.getUris();
        String key = notify.toString();
        if (relations == null || relations.size() == 0) {
            // A null or empty list drops the scenario's whole inner map.
            relationMap.remove(key);
            return true;
        }

        ConcurrentMap<String, OperationProvider> relationprovider = relationMap.get(key);

        if (relationprovider == null) {
            relationprovider = new ConcurrentHashMap<>();
            // If another refresh stores a map for this key between the get and the putIfAbsent,
            // the map created here is discarded. Re-reading the key makes both refreshes write
            // into the one stored map.
            relationMap.putIfAbsent(key, relationprovider);
            relationprovider = relationMap.get(key);
        }
        OperationProvider consumer;
        for (String codeString : relations) {
            try {
                consumer = OperationProvider.valueOf(codeString, notify.getServicecode(), notify.getServiceVersion());
                // Entries with no system code cannot be keyed and are skipped, and a repeated
                // system code keeps the last entry.
                if (consumer == null || StringUtils.isBlank(consumer.getSystemCode())) {
                    continue;
                }
                relationprovider.put(consumer.getSystemCode(), consumer);
            } catch (Exception ex) {
                if (logger.isWarnEnabled()) {
                    logger.warn("Rule parse exception :" + codeString, ex);
                }
            }
        }
        return true;
    }
}
