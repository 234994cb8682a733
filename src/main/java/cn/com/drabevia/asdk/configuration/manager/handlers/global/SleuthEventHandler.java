/*
 * Holds one tracing configuration string under the single key SleuthConfigBean.toGlobalKey().
 * refresh overwrites or clears it, and get returns that string, or null when nothing is stored.
 */
package cn.com.drabevia.asdk.configuration.manager.handlers.global;

import cn.com.drabevia.asdk.configuration.manager.GlobalEventHandler;
import cn.com.drabevia.asdk.configuration.manager.handlers.SupportHandler;
import cn.com.drabevia.asdk.core.configuration.NotifyBean;
import cn.com.drabevia.asdk.core.configuration.bean.SleuthConfigBean;
import cn.com.drabevia.asdk.core.remoting.Event;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class SleuthEventHandler extends SupportHandler implements GlobalEventHandler {
    private final ConcurrentHashMap<String, String> sleuthCache = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get() {
        return (T) sleuthCache.get(SleuthConfigBean.toGlobalKey());
    }

    @Override
    public boolean refresh(NotifyBean notify, Event event) {
        List<String> sleuth = notify.getUris();
        // A null or empty list clears the stored value.
        if (sleuth == null || sleuth.size() == 0) {
            sleuthCache.clear();
            return true;
        }


        // The raw URI is stored without parsing, and every URI goes to the same key, so only the
        // last survives: ["x","y"] leaves "y".
        for (String uri : sleuth) {
            sleuthCache.put(SleuthConfigBean.toGlobalKey(), uri);
        }


        return true;
    }
}
