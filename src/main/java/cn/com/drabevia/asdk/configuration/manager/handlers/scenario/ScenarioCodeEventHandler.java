/*
 * Keeps one Scenarios object per notification key (notify.toString()), parsed with the
 * notification's service code and version. get ignores its arguments and returns the whole live
 * map.
 */
package cn.com.drabevia.asdk.configuration.manager.handlers.scenario;

import cn.com.drabevia.asdk.configuration.manager.ScenarioEventHandler;
import cn.com.drabevia.asdk.configuration.manager.handlers.SupportHandler;
import cn.com.drabevia.asdk.core.configuration.NotifyBean;
import cn.com.drabevia.asdk.core.configuration.bean.Scenarios;
import cn.com.drabevia.asdk.core.remoting.Event;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ScenarioCodeEventHandler extends SupportHandler implements ScenarioEventHandler {
    private final ConcurrentMap<String, Scenarios> scenariosMap = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(String service, String serviceVersion, String scenario, String scenarioVersion) {
        return (T) scenariosMap;
    }

    @Override
    public boolean refresh(NotifyBean notify, Event event) {
        String key = notify.toString();
        List<String> scenariosCodes = notify.getUris();
        if (scenariosCodes == null || scenariosCodes.size() == 0) {
            // A null or empty list removes the entry for this key.
            scenariosMap.remove(key);
            return true;
        }
        Scenarios scenarios;
        for (String scenariosCode : scenariosCodes) {
            // Each parsed code overwrites the same key, so the last code that parses wins. If none
            // parse, the earlier value stays.
            scenarios = Scenarios.valueOf(scenariosCode, notify.getServicecode(), notify.getServiceVersion());
            if (scenarios == null) {
                continue;
            }
            scenariosMap.put(key, scenarios);
        }
        return true;
    }
}
