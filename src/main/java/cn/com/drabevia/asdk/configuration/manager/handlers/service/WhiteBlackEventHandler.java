/*
 * Caches a read-only map of consumer relations for each service code and version, keyed by
 * system/service/version. refresh builds the whole map afresh and swaps it in, so a reader from
 * get holds either the old set or the new one, never a mix. get returns null for a service with no
 * relations.
 */
package cn.com.drabevia.asdk.configuration.manager.handlers.service;

import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.configuration.manager.ServiceEventHandler;
import cn.com.drabevia.asdk.configuration.manager.handlers.SupportHandler;
import cn.com.drabevia.asdk.core.configuration.NotifyBean;
import cn.com.drabevia.asdk.core.configuration.bean.ConsumerRelation;
import cn.com.drabevia.asdk.core.remoting.Event;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class WhiteBlackEventHandler extends SupportHandler implements ServiceEventHandler {

    //service/version >> consumers
    private final ConcurrentMap<String, Map<String, ConsumerRelation>> listCache = new ConcurrentHashMap<>();

    @Override
    public <T> T get(String service, String serviceVersion) {
        String key = StringUtils.toBuildServiceKey(service, serviceVersion);

        return (T) listCache.get(key);
    }

    @Override
    public boolean refresh(NotifyBean notify, Event event) {
        String key = StringUtils.toBuildServiceKey(notify.getServicecode(), notify.getServiceVersion());


        // This is only a local alias for the same cache map.
        ConcurrentMap<String, Map<String, ConsumerRelation>> sets = listCache;

        if (notify.getUris() != null && !notify.getUris().isEmpty()) {

            // The map is sized to the URI count, since each URI yields at most one relation.
            Map<String, ConsumerRelation> relations = new HashMap<String, ConsumerRelation>(notify.getUris().size());
            for (String uri : notify.getUris()) {
                ConsumerRelation relation = ConsumerRelation.valueOf(uri);
                if (relation != null) {
                    // Relations that share a key keep the last one, and URIs that do not parse are
                    // dropped.
                    relations.put(toKey(relation), relation);
                }
            }
            // The wrapper stops callers of get from changing the shared entry. If no URI parses,
            // an empty map is stored rather than the entry being removed.
            sets.put(key, Collections.unmodifiableMap(relations));
        } else {
            // A null or empty list removes the service's relations.
            sets.remove(key);
        }
        return true;
    }


    /**
     * @return system/service/version
     */
    private String toKey(ConsumerRelation relation) {

        String system = relation.getSystemCode();
        String service = relation.getServiceCode();
        String version = relation.getServiceVersion();
        if (StringUtils.isBlank(system)) {
            system = "*";
        }
        if (StringUtils.isBlank(service)) {
            service = "*";
        }
        if (StringUtils.isBlank(version)) {
            version = "*";
        }

        return system + "/" + service + "/" + version;
    }

}
