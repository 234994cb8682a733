/*
 * Turns each monitor into one or more DynamicMBeans through MBeanSupport, registers them on the
 * platform MBeanServer and remembers their ObjectNames per monitor, so unregister removes exactly
 * those names. The static block adds one instance to DefaultMonitorRegistry when the class is
 * initialised and the switch, true by default, is on. JMX errors are logged as warnings and never
 * thrown to the caller.
 */
package cn.com.drabevia.asdk.monitor.jmx;

import cn.com.drabevia.asdk.common.support.FixedParameters;
import cn.com.drabevia.asdk.core.monitor.DefaultMonitorRegistry;
import cn.com.drabevia.asdk.core.monitor.Monitor;
import cn.com.drabevia.asdk.core.monitor.MonitorRegistry;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.DynamicMBean;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Exposes each registered monitor as MBeans on the platform MBeanServer. DefaultMonitorRegistry
 * loads this class by name; it then joins that registry unless "monitor.jmx.enabled" is false.
 */
public class JmxMonitorRegistry implements MonitorRegistry {

	private static final Logger logger = LoggerFactory.getLogger(JmxMonitorRegistry.class);
	private static final String DOMAIN = "cn.com.drabevia.asdk";

	static {
		if (FixedParameters.parameter().getBoolean(FixedParameters.Usable.Monitor_enable, true)) {
			DefaultMonitorRegistry.getInstance().addRegistry(new JmxMonitorRegistry());
		}
	}

	private final MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
	/**
	 * Keys are the monitors whose beans all went in; values are the names registered for them.
	 */
	private final Map<Monitor<?>, Set<ObjectName>> monitors = new ConcurrentHashMap<>();

	@Override
	public Collection<Monitor<?>> getRegisteredMonitors() {
		// A copy, so later registrations do not change what the caller holds.
		return new ArrayList<>(monitors.keySet());
	}

	/**
	 * A bean already registered under the same name is replaced.
	 */
	@Override
	public void register(Monitor<?> monitor) {
		try {
			Map<ObjectName, DynamicMBean> beans = MBeanSupport.createMBeans(DOMAIN, monitor);
			for (Map.Entry<ObjectName, DynamicMBean> bean : beans.entrySet()) {
				// registerMBean rejects a name already in use, so the old bean is removed first.
				if (mBeanServer.isRegistered(bean.getKey())) {
					mBeanServer.unregisterMBean(bean.getKey());
				}
				mBeanServer.registerMBean(bean.getValue(), bean.getKey());
			}
			// Reached only when every bean registered; an exception stops the loop, and the
			// monitor is not recorded.
			monitors.put(monitor, beans.keySet());
		} catch (Exception e) {
			logger.warn("Unable to register monitor " + monitor + " with JMX: " + e);
		}
	}

	@Override
	public void unregister(Monitor<?> monitor) {
		// Removing first makes a second unregister find null and return.
		Set<ObjectName> names = monitors.remove(monitor);
		if (names == null) {
			return;
		}
		for (ObjectName name : names) {
			// Each name has its own try, so one failure does not stop the removal of the rest.
			try {
				if (mBeanServer.isRegistered(name)) {
					mBeanServer.unregisterMBean(name);
				}
			} catch (Exception e) {
				logger.warn("Unable to unregister " + name + " from JMX: " + e);
			}
		}
	}

	@Override
	public boolean isRegistered(Monitor<?> monitor) {
		return monitors.containsKey(monitor);
	}
}
