/*
 * Caches one ServiceSetting per service. refresh stores it under notify.toString(), while get
 * reads with StringUtils.toBuildServiceKey(service, serviceVersion), so lookups only hit when the
 * two keys agree. get returns null when nothing is cached.
 */
package cn.com.drabevia.asdk.configuration.manager.handlers.service;

import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.configuration.manager.ServiceEventHandler;
import cn.com.drabevia.asdk.configuration.manager.handlers.SupportHandler;
import cn.com.drabevia.asdk.core.configuration.NotifyBean;
import cn.com.drabevia.asdk.core.configuration.bean.ServiceSetting;
import cn.com.drabevia.asdk.core.remoting.Event;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ServiceSettingEventHandler extends SupportHandler implements ServiceEventHandler {
    private final ConcurrentMap<String, ServiceSetting> serviceSettingCache = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(String service, String serviceVersion) {
        return (T) serviceSettingCache.get(StringUtils.toBuildServiceKey(service, serviceVersion));
    }

    @Override
    public boolean refresh(NotifyBean notify, Event event) {
        String key = notify.toString();
        List<String> settings = notify.getUris();
        // A null or empty list removes the setting for this key.
        if (settings == null || settings.size() == 0) {

            serviceSettingCache.remove(key);
            return true;
        }
        ServiceSetting serviceSetting;
        for (String setting : settings) {
            // Entries that StringUtils.isProtocolEmpty flags are skipped before parsing.
            if (StringUtils.isProtocolEmpty(setting)) {
                continue;
            }
            try {
                serviceSetting = ServiceSetting.valueOf(setting);

                // Every parsed setting overwrites the same key: if settings a and b are both
                // valid, b remains; if b fails to parse, a remains.
                serviceSettingCache.put(key, serviceSetting);
            } catch (Exception ex) {
                if (logger.isWarnEnabled()) {
                    logger.warn("serviceSetting parse exception :" + setting, ex);
                }
            }
        }
        return true;
    }
}
