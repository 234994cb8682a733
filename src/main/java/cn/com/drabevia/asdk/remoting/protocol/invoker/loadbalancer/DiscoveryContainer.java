/*
 * Caches the registered server instances for one identify and protocol and pushes changes to the
 * registered updaters. update asks the discovery client whether anything changed since the last
 * sync, then fetches and converts the current URIs. It diffs them against the cache to find added
 * and removed servers, replaces the cache, and calls each updater under the write lock. Unless
 * forceSync is set, an atomic flag lets only one thread sync at a time while the others skip. An
 * updater added later sees only diffs from syncs after it was added.
 */
package cn.com.drabevia.asdk.remoting.protocol.invoker.loadbalancer;

import cn.com.drabevia.asdk.common.URI;
import org.springframework.util.Assert;
import cn.com.drabevia.asdk.core.registry.DiscoveryClient;
import cn.com.drabevia.asdk.core.remoting.loadbalance.IServerTransfer;
import cn.com.drabevia.asdk.core.remoting.loadbalance.IServerUpdater;
import cn.com.drabevia.asdk.core.remoting.loadbalance.ServerInstance;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 一个DiscoveryContainer对应一个 identify , 将此暴露点的注册节点进行缓存
 **/
public class DiscoveryContainer<T extends ServerInstance> {
    private static final Logger logger = LoggerFactory.getLogger(DiscoveryContainer.class);
    /**
     * 序列化器
     */
    private IServerTransfer transfer;
    /**
     * 更新器
     */
    private List<IServerUpdater<T>> updaters = new ArrayList<IServerUpdater<T>>();
    /**
     * 发现器
     */
    private DiscoveryClient discovery;
    /**
     * 锁 更新 用读锁，新增更新 后新增写锁的
     */
    private ReentrantReadWriteLock _lock_ = new ReentrantReadWriteLock();
    /**
     * 更新时（强制或有变化）是否允许多个线程同时更新
     */
    private final boolean forceSync;
    /**
     * Time of the last completed sync, passed to isSinceModified to ask whether the registry
     * changed after that point.
     */
    private volatile long lastModified = System.currentTimeMillis();
    /**
     * True while a thread is syncing. compareAndSet admits a single thread when forceSync is off,
     * and the flag is reset in the finally block.
     */
    private AtomicBoolean holder = new AtomicBoolean(false);
    /**
     * Server set from the last fetch; it is replaced wholesale on each sync and serves as the
     * baseline for the next diff.
     */
    private Set<T> cache = new HashSet<>();
    /**
     * identify
     */
    private final String identify;
    private final String protocol;

    /**
     * 负责的实例类型
     */
    private final Class<T> cls;

    public DiscoveryContainer(String identify,
                              String protocol,
                              IServerTransfer transfer,
                              DiscoveryClient discovery, boolean forceSync, Class<T> cls) {
        Assert.notNull(identify, "identify can not be null");
        Assert.notNull(protocol, "protocol can not be null");
        Assert.notNull(transfer, "transfer can not be null");
        Assert.notNull(discovery, "discovery can not be null");
        this.identify = identify;
        this.protocol = protocol;
        this.transfer = transfer;
        this.discovery = discovery;
        this.forceSync = forceSync;
        this.cls = cls;
    }

    /**
     * 更新
     */
    public void update(boolean force) {
        boolean tryUpdate = false;
        _lock_.readLock().lock();
        try {
            tryUpdate = discovery.isSinceModified(lastModified);
        } finally {
            _lock_.readLock().unlock();
        }
        // Returns when nothing changed and no force was asked.
        if (!tryUpdate && !force) {
            // 注册中心内容无变化
            return;
        }

        // 有变化或强制更新时获取注册中心节点，非同步模式下由holder保证只有一个线程在更新
        if (forceSync || holder.compareAndSet(false, true)) {
            // 获取注册中心最新地址
            Set<T> currentServers = getCurrentServers();
            Set<T> news = new HashSet<T>();
            Set<T> removed = new HashSet<T>();
            // 与缓存对比，找到本次增加和删除的节点
            compareAndUpdateCache(currentServers, news, removed);
            //更新
            _lock_.writeLock().lock();
            try {
                for (IServerUpdater<T> updater : updaters) {
                    try {
                        // Each updater receives the diff plus a read-only view of the new cache.
                        // If one updater throws, the error is logged and the remaining updaters
                        // still run.
                        updater.updateIfNecessary(news, removed, Collections.unmodifiableSet(cache));
                    } catch (Throwable e) {
                        logger.error(String.format("a ServerUpdater occurred an exception. [identify:%s, protocol:%s]", identify, protocol), e);
                    }
                }
                // Set only after all updaters have run. A sync that reaches here moves the
                // baseline even if some updater threw.
                lastModified = System.currentTimeMillis();
            } finally {
                // Cleared even when something fails, so a later update can sync again.
                holder.set(false);
                _lock_.writeLock().unlock();
            }
        }
    }

    /**
     * 增加更新器
     */
    public void addUpdater(IServerUpdater<T> updater) {
        updaters.add(updater);
    }

    /**
     * 对比缓存 更新缓存 替换节点
     * 一致性更高的话 需要在通知时，加写锁,过程中读锁不放开
     * 否则尽量不加锁，适应最终一致性即可
     */
    private void compareAndUpdateCache(Set<T> currentServers, Set<T> news, Set<T> removed) {
        // Example: with cache {a,b} and current {b,c}, news becomes {c}, removed becomes {a}, and
        // the cache becomes {b,c}.
        news.addAll(currentServers);
        //除去之前已有的
        news.removeAll(this.cache);

        removed.addAll(cache);
        //节点还在最新注册中心避免误删
        removed.removeAll(currentServers);
        //替换缓存中的节点
        cache.clear();
        cache.addAll(currentServers);
    }

    /**
     * 服务发现对象服务节点封装 去重因为共用 identify相同其实工程不同，可能有相同节点
     */
    private Set<T> getCurrentServers() {
        // URIs that transfer turns into null are dropped. The HashSet collapses equal instances
        // that appear more than once under the same identify.
        Set<URI> uris = discovery.getInstances(identify, protocol);
        Set<T> servers = new HashSet<T>();
        for (URI uri : uris) {
            T result = transfer.transfer(identify, uri, cls);
            if (result != null) {
                servers.add(result);
            }
        }
        return servers;
    }

    /**
     * get current server info
     */
    public Set<T> current() {
        // Returns a read-only view of the live set rather than a copy, so it reflects later syncs.
        return Collections.unmodifiableSet(cache);
    }

    public String getIdentify() {
        return identify;
    }

}
