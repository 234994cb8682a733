/*
 * Exposes a monitor whose value is a collection as a JMX bean with one read-only attribute per
 * non-null element, named by position "0", "1" and so on; the elements are captured once, when the
 * bean info is built.
 */
package cn.com.drabevia.asdk.monitor.jmx;

import cn.com.drabevia.asdk.core.monitor.Monitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;

public class CollectionMonitorMBean extends MonitorMBean {
	
	/**
	 * Filled by createBeanInfo while the superclass constructor runs; since it has no initializer,
	 * that assignment is not reset after the superclass constructor returns.
	 */
	private volatile Object[] values;
	
	CollectionMonitorMBean(String domain, Monitor<?> monitor) {
		super(domain, monitor);
	}

	@Override
	public Object getAttribute(String name) throws AttributeNotFoundException {
		try {
			int index = Integer.parseInt(name);
			Object[] vals = values;
			// An in-range index returns the snapshot element, which is null for the trailing slots
			// left by skipped nulls.
			if (index >= 0 && index < vals.length) {
				return vals[index];
			}
		} catch (NumberFormatException e) {
			// not an indexed attribute
		}
		// Non-numeric or out-of-range names fall back to the monitor's whole current value.
		return super.getAttribute(name);
	}
	
	@Override
	protected MBeanInfo createBeanInfo() {
		Collection<Object> objs = (Collection<Object>) monitor.getValue();
		List<MBeanAttributeInfo> attrs = new ArrayList<>(objs.size());
		values = new Object[objs.size()];
		int index = 0;
		for (Object object : objs) {
			// Nulls are skipped without advancing index, so names stay dense: for [a, null, b] the
			// attributes are "0"=a and "1"=b, and values ends as [a, b, null].
			if(object == null) continue;
			attrs.add(createAttributeInfo(index + "", object));
			values[index ++] = object;
		}
		return new MBeanInfo(getClass().getName(),
				"MonitorCollectionMBean",
				attrs.toArray(new MBeanAttributeInfo[0]),
				null, // constructors
				null, // operations
				null // notifications
				);
	}
	
}
