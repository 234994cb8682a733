/*
 * Tracks the scenario keys a consumer or provider URI subscribes to, and answers instance lookups
 * through the subclass hooks `getInstances(String, String, Set)` and `refreshKey`. The URI's lazy
 * flag decides how unknown keys are handled: in lazy mode they are added on first lookup,
 * otherwise they are ignored and the key set can only be replaced wholesale through `keys(Set)`.
 * `_lock_` guards everything. Lookups and key reads take the read lock, while replacing keys,
 * replacing the `lock` set and refreshing take the write lock. `startInternal` registers a
 * `DiscoveryMonitor` and `destroyInternal` unregisters it.
 */
package cn.com.drabevia.asdk.registry;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.lifecycle.DefaultLifecycle;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;
import cn.com.drabevia.asdk.core.monitor.Monitors;
import cn.com.drabevia.asdk.core.registry.DiscoveryClient;
import cn.com.drabevia.asdk.core.registry.health.Health;
import cn.com.drabevia.asdk.core.registry.health.HealthIndicator;
import cn.com.drabevia.asdk.registry.monitor.DiscoveryMonitor;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 服务发现的抽象实现，维护订阅的场景码
 */
public abstract class AbstractDiscovery extends DefaultLifecycle implements DiscoveryClient {
	/**
	 * Uses the runtime class, so each subclass logs under its own name.
	 */
	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * Synchronized because `getInstances` adds to it while holding only the shared read lock, so
	 * concurrent lookups can modify it at the same time.
	 */
	private Set<String > keys = Collections.synchronizedSet(new HashSet<>());
	
	/**
	 * Keys left out of what `keys()` returns. `lock(Set)` replaces the whole set rather than
	 * editing it.
	 */
	private Set<String> lock = new HashSet<>();
	
	protected URI registerUri;
	
	/**
	 * A non-fair lock. The write side is taken for replacement and refresh, the read side for
	 * lookups and membership checks.
	 */
	private ReadWriteLock _lock_ = new ReentrantReadWriteLock(false);

	protected final boolean isLazy;
	
	protected final HealthIndicator healthIndicator;
	
	private DiscoveryMonitor monitor;
	
	public AbstractDiscovery(URI uri, HealthIndicator healthIndicator) {
		super();
		this.healthIndicator = healthIndicator;
		this.registerUri = uri;
		this.isLazy = registerUri.isLazy();
		// Only the protocols "consumer" and "provider" pass. Any other protocol, such as
		// "registry", fails construction.
		if(!"consumer".equals(uri.getProtocol()) && !"provider".equals(uri.getProtocol())) {
			throw new IllegalArgumentException(String.format("\"%s\" 必须是提供者或消费者。[%s]", uri, uri.getProtocol()));
		}
	}

	@Override
	protected void startInternal() throws LifecycleException {
		super.startInternal();
		// The monitor exists only after start, which is why `destroyInternal` checks it for null.
		this.monitor = new DiscoveryMonitor(this, this.registerUri.getRegistryName());
		Monitors.registerMonitor(this.monitor);
	}

	@Override
	protected void destroyInternal() throws LifecycleException {
		super.destroyInternal();
		if(this.monitor != null) {
			Monitors.unRegisterMonitor(this.monitor);
		}
	}
	
	/**
	 * 刷新
	 */
	protected final void refreshAll() {
		try {
			// Holding the write lock keeps lookups out during a refresh. The lock is reentrant, so
			// `keys(Set)` can call this while it already holds the write lock.
			this._lock_.writeLock().lock();
			for(String path : keys) {
				refreshKey(path);
			}
		}	finally {
			this._lock_.writeLock().unlock();
		}
	}
	
	/**
	 * 刷新指定的Key
	 * @param path
	 */
	protected abstract void refreshKey(String path);

	/**
	 * 获取可用的提供者
	 */
	@Override
	public final Set<URI> getInstances(String indentify, String protocol) {
		// Stays empty when the key is ignored. If the subclass throws, it holds whatever was added
		// before the failure.
		Set<URI> uris = new HashSet<>();
		try {
			_lock_.readLock().lock();
			/**
			 * 非Lazy模式下，缓存中不存在的KEY为无效场景编码，将被忽略。在Lazy模式下，将自动刷新
			 */
			final boolean existed = keys.contains(indentify);
			// Three cases: a known key is looked up directly; an unknown key in lazy mode is added
			// first and then looked up; an unknown key in non-lazy mode returns the empty set.
			if (isLazy || existed) {
				if (!existed) {
					if (logger.isDebugEnabled()) {
						logger.debug("添加新的场景：" + indentify);
					}
					keys.add(indentify);
				}
				try {
					// Throwables are logged or printed, never propagated, so callers always get a
					// set back.
					getInstances(indentify, protocol, uris);
				} catch (Throwable e) {
					if (logger.isWarnEnabled()) {
						logger.warn("获取提供者列表异常", e);
					} else {
						e.printStackTrace();
					}
				}
			} else {
				if(!isLazy) {
					if(logger.isDebugEnabled()) {
						logger.debug(String.format("非Lazy模式下忽略场景定义，%s", indentify));	
					}
				}
			}
			return uris;
		}	finally {
			_lock_.readLock().unlock();
		}
	}
	
	protected abstract void getInstances(String indentify, String protocol, Set<URI> uris);
	
	/* (non-Javadoc)
	 * @see cn.com.drabevia.asdk.core.registry.DiscoveryClient#keys()
	 */
	@Override
	public final Set<String> keys() {
		Set<String> kSet = null;
		try {
			_lock_.readLock().lock();
			synchronized (keys) {
				// The copy is taken under the set's own monitor, because copying iterates the
				// synchronized set and that iteration needs manual synchronization.
				kSet = new HashSet<>(keys);
			}
		}	finally {
			_lock_.readLock().unlock();
		}
		
		// Only the private copy is filtered, so the stored keys keep the locked entries.
		kSet.removeAll(lock);
		
		return kSet;
	}
	
	/* (non-Javadoc)
	 * @see cn.com.drabevia.asdk.core.registry.DiscoveryClient#keys(java.util.Set)
	 */
	@Override
	public final void keys(Set<String> keys) {
		// In lazy mode the key set grows only through `getInstances`, so external replacement is
		// refused.
		if(isLazy ) {
			logger.warn(String.format("Lazy模式下禁止外部修改场景码，本次被忽略的场景码为：%s", keys));
			return;
		}
		
		try {
			_lock_.writeLock().lock();
			// Clear, add and refresh happen under one write lock, so no lookup ever sees the
			// emptied intermediate state.
			this.keys.clear();
			this.keys.addAll(keys);	
			refreshAll();
		}	finally {
			_lock_.writeLock().unlock();
		}
	}
	
	/**
	 * 是否是Lazy模式下被创建的订阅
	 * @param key
	 * @return
	 */
	@Override
	public boolean checkLazy(String key) {
		try {
			_lock_.readLock().lock();
			// Reports only whether the key is in the set, whatever the lazy setting.
			return keys.contains(key);
		}	finally {
			_lock_.readLock().unlock();
		}
	}
	
	/* (non-Javadoc)
	 * @see cn.com.drabevia.asdk.core.registry.DiscoveryClient#lock(java.util.Set)
	 */
	@Override
	public void lock(Set<String> keys) {
		try {
			_lock_.writeLock().lock();
			// Copying means later changes to the caller's set have no effect here.
			this.lock = new HashSet<String>(keys);
		}	finally {
			_lock_.writeLock().unlock();
		}
	}
	
	protected final Health health() {
		// With no indicator, health is always UP.
		return healthIndicator != null ? healthIndicator.health() : Health.up().build();
	}
	
}
