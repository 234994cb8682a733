/*
 * Caches one load-balance setting per notification key, parsed from the notified URIs; get reads
 * it back by the string it is given.
 */
package cn.com.drabevia.asdk.configuration.manager.handlers.system;

import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.configuration.manager.SystemEventHandler;
import cn.com.drabevia.asdk.configuration.manager.handlers.SupportHandler;
import cn.com.drabevia.asdk.core.configuration.NotifyBean;
import cn.com.drabevia.asdk.core.configuration.bean.LoadBalance;
import cn.com.drabevia.asdk.core.remoting.Event;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class LoadBalanceEventHandler extends SupportHandler implements SystemEventHandler {

    private final ConcurrentMap<String, LoadBalance> loadbalanceCache = new ConcurrentHashMap<String, LoadBalance>();

    @Override
    public <T> T get(String systemCode) {
        return (T) loadbalanceCache.get(systemCode);
    }

    @Override
    public boolean refresh(NotifyBean notify, Event event) {
        // The key is notify.toString(), so get finds the entry only when passed a string equal to
        // it.
        String key = notify.toString();

        List<String> loadBalances = notify.getUris();
        // An empty notification removes the entry; otherwise refresh only ever overwrites it.
        if (loadBalances == null || loadBalances.size() == 0) {
            loadbalanceCache.remove(key);
            return true;
        }
        // Each parsable URI overwrites the previous one, so the last one wins; if none parses, the
        // earlier setting stays in place.
        for (String loadBalance : loadBalances) {
            if (StringUtils.isProtocolEmpty(loadBalance)) {
                continue;
            }
            try {
            	LoadBalance balance = LoadBalance.valueOf(loadBalance);
            	loadbalanceCache.put(key, balance);
            } catch (Exception ex) {
                if (logger.isWarnEnabled()) {
                    logger.warn("loadBalance parse exception :" + loadBalance, ex);
                }
            }
        }
        return true;
    }

}
