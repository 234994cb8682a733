/*
 * Contract for a lifecycle-managed client that looks up service instance URIs by key and protocol,
 * reports whether its data changed since a timestamp, and exposes its keys and services.
 */
package cn.com.drabevia.asdk.core.registry;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.lifecycle.ILifecycle;

import java.util.Map;
import java.util.Set;

public interface DiscoveryClient extends ILifecycle {

    /**
     * 根据服务标识和协议获取实例
     * @param key
     * @param protocol
     */
    Set<URI> getInstances(String key, String protocol);

    /**
     * 根据时间戳判断数据是否有改变，如果有改变，则需要更新 getInstances方法对应的缓存
     *
     * @param timestamp
     */
    boolean isSinceModified(final long timestamp);

    Set<String> keys();

    void keys(Set<String> keys);

    void lock(Set<String> keys);

    Map<String, Set<URI>> getServices();

    boolean checkLazy(String service);
}
