/*
 * Turns a monitor into JMX beans keyed by object name. Composite monitors are unfolded recursively
 * into their leaf monitors, and each leaf gets a bean type chosen from the monitor itself or from
 * the type of its current value. Leaves whose bean cannot be built are left out of the returned
 * map.
 */
package cn.com.drabevia.asdk.monitor.jmx;

import cn.com.drabevia.asdk.core.monitor.CompositeMonitor;
import cn.com.drabevia.asdk.core.monitor.Monitor;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.DynamicMBean;
import javax.management.JMX;
import javax.management.ObjectName;
import javax.management.StandardMBean;

public class MBeanSupport {

	public static Map<ObjectName, DynamicMBean> createMBeans(String domain, Monitor<?> monitor) {
		Map<ObjectName, DynamicMBean> mbeans = new HashMap<>();
		createMBeans(mbeans, domain, monitor);
		return mbeans;
	}

	private static void createMBeans(Map<ObjectName, DynamicMBean> mbeans, String domain, Monitor<?> monitor) {
		if (monitor instanceof CompositeMonitor) {
			// The recursion flattens nested composites; leaves that produce the same object name
			// overwrite earlier entries in the HashMap.
			for (Monitor<?> m : (List<Monitor<?>>) ((CompositeMonitor) monitor).getMonitors()) {
				createMBeans(mbeans, domain, m);
			}
		} else {
			DynamicMBean bean = createMBean(domain, monitor);
			if (bean != null)
				mbeans.put(MonitorMBean.createObjectName(monitor, domain), bean);
		}
	}

	private static DynamicMBean createMBean(String domain, Monitor<?> monitor) {
		Object val = monitor.getValue();
		// A monitor that directly implements an MXBean interface is wrapped as an MXBean over that
		// interface; if it does not conform, the error is printed and null is returned, so the
		// monitor is skipped.
		if (isStandardMBean(monitor)) {
			try {
				return new StandardMBean(monitor, null, true);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				return null;
			}
		} else if (val instanceof Collection) {
			return new CollectionMonitorMBean(domain, monitor);
		} else if (val instanceof Map) {
			return new MapMonitorMBean(domain, monitor);
		} else {
			return new MonitorMBean(domain, monitor);
		}
	}

	private static boolean isStandardMBean(Object val) {
		// Only interfaces declared directly on the monitor's class are checked, not those
		// inherited from superclasses.
		Class<?>[] classes = val.getClass().getInterfaces();
		for (int i = 0; i < classes.length; i++) {
			if (JMX.isMXBeanInterface(classes[i]))
				return true;
		}
		return false;
	}

}
