/*
 * Keeps the latest NotifyBean per system, service, version and category; a later update under the
 * same key replaces the earlier one, and null beans are ignored.
 */
package cn.com.drabevia.asdk.configuration;

import cn.com.drabevia.asdk.core.configuration.NotifyBean;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class SnapshotCache {

    private final ConcurrentMap<String,NotifyBean> snapshots
            = new ConcurrentHashMap<>(100);

    public void update(NotifyBean bean){
        if(bean == null) {
            return;
        }

        String key = toKey(bean);
        snapshots.put(key,bean);
    }

    /**
     * Example: system S1, service svc, version 1.0, category db gives snapshot-S1/svc/1.0/db.
     */
    private String toKey(NotifyBean bean){
        return new StringBuilder("snapshot-").append(bean.getSystemCode()).append("/").append(bean.getServicecode())
                .append("/").append(bean.getServiceVersion()).append("/").append(bean.getCategory()).toString();
    }

    /**
     * Copies the values first, so the returned set does not change with later updates.
     */
    public Set<NotifyBean> beans(){
        return Collections.unmodifiableSet(new HashSet<>(snapshots.values()));
    }

}
