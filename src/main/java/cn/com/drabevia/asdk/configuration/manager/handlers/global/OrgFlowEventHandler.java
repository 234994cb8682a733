/*
 * Groups notified org-flow URIs by service code into a thread-shared map of lists and rebuilds the
 * whole map on each refresh. get returns that live map, and each list keeps the URIs in
 * notification order.
 */
package cn.com.drabevia.asdk.configuration.manager.handlers.global;

import cn.com.drabevia.asdk.configuration.manager.GlobalEventHandler;
import cn.com.drabevia.asdk.configuration.manager.handlers.SupportHandler;
import cn.com.drabevia.asdk.core.configuration.NotifyBean;
import cn.com.drabevia.asdk.core.configuration.bean.OrgFlow;
import cn.com.drabevia.asdk.core.remoting.Event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OrgFlowEventHandler extends SupportHandler implements GlobalEventHandler {

    private final ConcurrentHashMap<String, List<OrgFlow>> orgFlowCache = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get() {
        return (T) orgFlowCache;
    }

    @Override
    public boolean refresh(NotifyBean notify, Event event) {
        List<String> orgFlows = notify.getUris();
        // A null or empty list drops every service code.
        if (orgFlows == null || orgFlows.size() == 0) {
            orgFlowCache.clear();
            return true;
        }

        Map<String, List<OrgFlow>> temp = new HashMap<>();

        for (String uri : orgFlows) {
            OrgFlow orgFlowBean = OrgFlow.valueOf(uri);
            if (orgFlowBean == null) {
                continue;
            }
            // Lists are filled in the local map, so readers never see a half-built list. For
            // example, URIs for codes A, B, A give A → [first, third] and B → [second].
            List<OrgFlow> orgFlow = temp.get(orgFlowBean.getServiceCode());

            if (orgFlow == null) {
                orgFlow = new ArrayList<>();
                temp.put(orgFlowBean.getServiceCode(), orgFlow);
            }
            orgFlow.add(orgFlowBean);
        }

        // Each code's list is swapped in whole, then codes missing from this notification are
        // removed. URIs that do not parse add nothing, so if none parse the cache ends up empty.
        orgFlowCache.putAll(temp);

        orgFlowCache.keySet().retainAll(temp.keySet());


        return true;
    }
}
