/*
 * Keeps a thread-shared map of gray-scale routing entries, keyed by the string toService builds
 * from each entry's service code and version. refresh parses each notified URI with
 * GrayScale.valueOf and replaces the whole cache contents. get hands out the live map itself, so
 * readers see later refreshes.
 */
package cn.com.drabevia.asdk.configuration.manager.handlers.global;

import cn.com.drabevia.asdk.configuration.manager.GlobalEventHandler;
import cn.com.drabevia.asdk.configuration.manager.handlers.SupportHandler;
import cn.com.drabevia.asdk.core.configuration.NotifyBean;
import cn.com.drabevia.asdk.core.configuration.bean.GrayScale;
import cn.com.drabevia.asdk.core.remoting.Event;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 灰度版本路由策略
 *
 */
public class GrayScaleEventHandler extends SupportHandler implements GlobalEventHandler {

    private final ConcurrentHashMap<String, GrayScale> grayScaleCache = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get() {
        return (T) grayScaleCache;
    }

    @Override
    public boolean refresh(NotifyBean notify, Event event) {


        List<String> grayScale = notify.getUris();

        // A null or empty URI list clears every entry.
        if (grayScale == null || grayScale.size() == 0) {
            grayScaleCache.clear();
            return true;
        }


        Map<String, GrayScale> temp = new HashMap<>();

        for (String uri : grayScale) {
            GrayScale grayScaleBean = GrayScale.valueOf(uri);
            if (grayScaleBean != null) {
                // URIs that do not parse are skipped, and two URIs with the same code and version
                // leave the later one.
                temp.put(toService(grayScaleBean.getServiceCode(), grayScaleBean.getServiceVersion()), grayScaleBean);
            }
        }


        // Adding before pruning means a reader never sees the map emptied mid-swap: a cache of
        // {a,b} with new {b,c} becomes {a,b,c}, then {b,c}. If no URI parses, temp is empty and
        // the prune clears the cache.
        grayScaleCache.putAll(temp);

        grayScaleCache.keySet().retainAll(temp.keySet());

        return true;
    }
}
