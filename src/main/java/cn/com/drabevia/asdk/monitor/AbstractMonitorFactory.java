/*
 * Holds one static cache of Monitor instances, keyed by the URI's service key and shared by every
 * subclass. getMonitor returns a cached entry without locking. On a miss it locks, checks again,
 * closes and clears all cached monitors, then caches the result of the subclass's createMonitor.
 * So a request for key B after key A closes A's monitor. destroy removes and closes each entry.
 */
package cn.com.drabevia.asdk.monitor;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.monitor.aim.Monitor;
import cn.com.drabevia.asdk.monitor.aim.MonitorFactory;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public abstract class AbstractMonitorFactory implements MonitorFactory {

	private static final  Logger logger = LoggerFactory.getLogger(AbstractMonitorFactory.class);
	private static final ReentrantLock LOCK = new ReentrantLock();
	private static final Map<String, Monitor> MONITORS = new ConcurrentHashMap<String, Monitor>();

	/**
	 * Read-only live view, so later puts and clears show through.
	 */
	public static Collection<Monitor> getMonitors() {
		return Collections.unmodifiableCollection(MONITORS.values());
	}

	@Override
	public Monitor getMonitor(URI uri, IDataManager dataManager) {
		String key = uri.toServiceKey();
		Monitor monitor = MONITORS.get(key);

		if (monitor != null) {
			return monitor;
		}

		LOCK.lock();
		try {
			// double check
			monitor = MONITORS.get(key);
			if (monitor != null) {
				return monitor;
			}

			if (!MONITORS.isEmpty()) {
				// 关闭之前的连接
				for (Monitor m : MONITORS.values()) {
					try {
						m.close();
					} catch (Exception e) {
						logger.warn("close fail :", e);
					}
				}
				MONITORS.clear();
			}

			monitor = createMonitor(uri, dataManager);
			// A null result throws IllegalStateException and nothing is cached; finally still
			// releases the lock.
			if (monitor == null) {
				throw new IllegalStateException("Can not create monitor " + uri);
			}

			MONITORS.put(key, monitor);

		} finally {
			LOCK.unlock();
		}
		return monitor;

	}

	protected abstract Monitor createMonitor(URI uri, IDataManager dataManager);

	/**
	 * 清理所有的monitor
	 */
	@Override
	public void destroy() {
		Set<Map.Entry<String, Monitor>> set = MONITORS.entrySet();
		// ConcurrentHashMap allows removal while iterating; close failures are ignored.
		for (Map.Entry<String, Monitor> entry : set) {
			try {
				Monitor monitor = entry.getValue();
				MONITORS.remove(entry.getKey(), monitor);
				monitor.close();
			} catch (Exception e) {
			}
		}
	}



}
