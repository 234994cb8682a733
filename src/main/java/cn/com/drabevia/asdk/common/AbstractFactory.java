/*
 * Caches one client per key derived from a URI. Each client is created on first request through
 * the subclass, and every cached client is destroyed when the factory's lifecycle is destroyed.
 * Subclasses supply toKey, createClient and destoryClient. One lock serializes lookup, creation
 * and removal, so each key gets at most one client even under concurrent calls.
 */
package cn.com.drabevia.asdk.common;

import cn.com.drabevia.asdk.common.exception.SDKException;
import cn.com.drabevia.asdk.common.lifecycle.DefaultLifecycle;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public abstract class AbstractFactory<T> extends DefaultLifecycle {
    private static final Logger logger = LoggerFactory.getLogger(AbstractFactory.class);

    private final ReentrantLock LOCK = new ReentrantLock();
    private final Map<String, T> REGISTRIES = new ConcurrentHashMap<>();

    @Override
    protected void destroyInternal() throws LifecycleException {
        this.destroyAll();
        super.destroyInternal();
    }

    /**
     * A client whose destroy throws is logged and skipped so the rest are still destroyed, and the
     * map is cleared afterwards.
     */
    protected void destroyAll() {
        LOCK.lock();
        try {
            for (T registry : REGISTRIES.values()) {
                try {
                    destoryClient(registry);
                } catch (Throwable e) {
                    logger.error(e.getMessage(), e);
                }
            }
            REGISTRIES.clear();
        } finally {
            LOCK.unlock();
        }
    }

    protected abstract void destoryClient(T client);

    /**
     * Returns the cached client for the key if there is one; otherwise it creates one, registers
     * it with ShutDownHook and caches it. A null from createClient becomes an
     * IllegalStateException, and every failure that is not an SDKException is wrapped in one.
     */
    protected T get(URI uri) throws SDKException {
        LOCK.lock();
        try {
            T registry;
            String key = toKey(uri);
            registry = REGISTRIES.get(key);
            if (registry != null) {
                return registry;
            }
            registry = createClient(uri);
            if (registry == null) {
                throw new IllegalStateException("Can not create registry " + uri);
            }
            ShutDownHook.addShutDown(registry);
            //存入缓存
            REGISTRIES.put(key, registry);
            return registry;
        } catch (Exception e) {
            if (e instanceof SDKException) {
                throw (SDKException) e;
            }
            throw new SDKException(e);
        } finally {
            LOCK.unlock();
        }
    }

    protected abstract String toKey(URI uri);

    /**
     * Returns one cached client, or null when the cache is empty; which one depends on the map's
     * iteration order.
     */
    protected T get() {
        LOCK.lock();
        try {
            T registry = null;
            for (Map.Entry<String, T> entry : REGISTRIES.entrySet()) {
                registry = entry.getValue();
                if (registry != null) {
                    break;
                }
            }
            return registry;
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * The key is removed even when no client was cached for it; an exception from destoryClient
     * propagates before the removal, so the entry stays in the map.
     */
    protected void destroyByURI(URI uri) throws SDKException {
        String key = toKey(uri);
        LOCK.lock();
        try {
            T registry = REGISTRIES.get(key);
            if (registry != null) {
                destoryClient(registry);
            }
            REGISTRIES.remove(key);
        } finally {
            LOCK.unlock();
        }
    }

    protected abstract T createClient(URI uri) throws Exception;
}
