/*
 * Caches one ESB circuit-break setting per key, and the key depends on the event: CIRCUIT uses a
 * scenario key built from the service and scenario codes and versions, and SYSTEM_CIRCUIT_BREAK
 * uses the system code. An empty notification removes the entry; otherwise the entry is replaced.
 */
package cn.com.drabevia.asdk.configuration.manager.handlers.system;

import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.configuration.manager.SystemEventHandler;
import cn.com.drabevia.asdk.configuration.manager.handlers.SupportHandler;
import cn.com.drabevia.asdk.core.configuration.NotifyBean;
import cn.com.drabevia.asdk.core.configuration.bean.EsbCircuitBreak;
import cn.com.drabevia.asdk.core.remoting.Event;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class EsbCircuitBreakEventHandler extends SupportHandler implements SystemEventHandler {


    private final ConcurrentMap<String, EsbCircuitBreak> circuitCache = new ConcurrentHashMap<String, EsbCircuitBreak>();

    @Override
    public <T> T get(String key) {
        return (T) circuitCache.get(key);
    }

    @Override
    public boolean refresh(NotifyBean notify, Event event) {
        String key;
        switch (event) {
            case CIRCUIT:
                key = StringUtils.toBuildScenariosKey(
                        notify.getServicecode(), notify.getServiceVersion(),
                        notify.getScenarioscode(), notify.getScenariosversion()
                );
                break;

            case SYSTEM_CIRCUIT_BREAK:
                key = notify.getSystemCode();
                break;

            // Any other event yields an empty key, which makes refresh return false without
            // touching the cache.
            default:
                key = "";
        }

        if (key.length() == 0) {
            return false;
        }

        List<String> uris = notify.getUris();
        if (uris == null || uris.isEmpty()) {
        	circuitCache.remove(key);
            return true;
        }

        return refreshCircuitBreak(key, notify);
    }

    private boolean refreshCircuitBreak(String key, NotifyBean notify) {
    	// Only the first URI is parsed; any later ones in the notification are ignored.
    	circuitCache.put(key, EsbCircuitBreak.valueOf(notify.getUris().get(0)));
        return true;
    }
}
