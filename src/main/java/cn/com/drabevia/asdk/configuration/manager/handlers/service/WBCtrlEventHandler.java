/*
 * Stores one consumer-relation switch per service, keyed by StringUtils.toBuildServiceKey of the
 * service code and version in both refresh and get. A refresh is therefore visible to get for the
 * same pair, and get returns null when no switch is cached.
 */
package cn.com.drabevia.asdk.configuration.manager.handlers.service;

import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.configuration.manager.ServiceEventHandler;
import cn.com.drabevia.asdk.configuration.manager.handlers.SupportHandler;
import cn.com.drabevia.asdk.core.configuration.NotifyBean;
import cn.com.drabevia.asdk.core.configuration.bean.ConsumerRelationSwitch;
import cn.com.drabevia.asdk.core.remoting.Event;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class WBCtrlEventHandler extends SupportHandler implements ServiceEventHandler {

    private final ConcurrentMap<String, ConsumerRelationSwitch> switchCache = new ConcurrentHashMap<>();

    @Override
    public <T> T get(String service, String serviceVersion) {
        String key = StringUtils.toBuildServiceKey(service, serviceVersion);

        return (T) switchCache.get(key);
    }

    @Override
    public boolean refresh(NotifyBean notify, Event event) {
        String key = StringUtils.toBuildServiceKey(notify.getServicecode(), notify.getServiceVersion());

        // Only the first URI is parsed and later ones are ignored. A null or empty list removes
        // the switch for the service.
        if (notify.getUris() != null && !notify.getUris().isEmpty()) {
            //取第一个设置 如果有多个设置为准
            ConsumerRelationSwitch relationSwitch = ConsumerRelationSwitch.valueOf(notify.getUris().get(0));
            switchCache.put(key, relationSwitch);
        } else {
            switchCache.remove(key);
        }
        return true;
    }
}
