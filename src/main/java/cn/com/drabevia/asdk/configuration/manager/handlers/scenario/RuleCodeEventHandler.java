/*
 * Parses rule strings for each notified scenario into a map from rule name to Rule, stored under
 * notify.toString(). get ignores its four arguments and returns the whole live cache, so callers
 * pick out the scenario entry themselves.
 */
package cn.com.drabevia.asdk.configuration.manager.handlers.scenario;

import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.configuration.manager.ScenarioEventHandler;
import cn.com.drabevia.asdk.configuration.manager.handlers.SupportHandler;
import cn.com.drabevia.asdk.configuration.router.RouterUtil;
import cn.com.drabevia.asdk.core.configuration.NotifyBean;
import cn.com.drabevia.asdk.core.remoting.Event;
import cn.com.drabevia.asdk.core.remoting.Rule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class RuleCodeEventHandler extends SupportHandler implements ScenarioEventHandler {
    private final ConcurrentMap<String, Map<String, Rule>> cacheRule = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(String service, String serviceVersion, String scenario, String scenarioVersion) {
        return (T) cacheRule;
    }

    @Override
    public boolean refresh(NotifyBean notify, Event event) {
        List<String> rulecodes = notify.getUris();
        String key = notify.toString();
        // A null or empty list removes this scenario's rules.
        if (rulecodes == null || rulecodes.size() == 0) {
            cacheRule.remove(key);

            return true;
        }
        Rule rule;
        // A new map is built on each refresh and replaces the entry whole, so a reader holding the
        // previous map keeps a consistent old set of rules.
        Map<String, Rule> ruleMap = new HashMap<>();
        for (String rulecode : rulecodes) {
            // Resetting on each iteration stops a failed parse from reusing the previous rule.
            rule = null;
            try {
                rule = RouterUtil.parseRule(rulecode);
            } catch (Exception ex) {
                if (logger.isWarnEnabled()) {
                    logger.warn("Rule parse exception :" + rulecode, ex);
                }
            }
            // Rules that fail to parse or have no name are skipped, and duplicate names keep the
            // last. If none survive, the key maps to an empty map rather than being removed.
            if (rule == null || StringUtils.isBlank(rule.getName())) {
                continue;
            }
            ruleMap.put(rule.getName(), rule);
        }
        cacheRule.put(key, ruleMap);
        return true;
    }
}
