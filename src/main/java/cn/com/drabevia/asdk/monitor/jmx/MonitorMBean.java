/*
 * Adapts a monitor to a read-only JMX dynamic bean. The constructor computes the object name and
 * the bean info once, calling createBeanInfo so that subclasses can describe their own attributes.
 * Reads go through getAttribute, while setting attributes and invoking operations always throw
 * UnsupportedOperationException.
 */
package cn.com.drabevia.asdk.monitor.jmx;

import cn.com.drabevia.asdk.core.monitor.Monitor;
import cn.com.drabevia.asdk.core.monitor.tag.Tag;

import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.ObjectName;
import javax.management.ReflectionException;

class MonitorMBean implements DynamicMBean {

	protected final Monitor<?> monitor;

	protected final ObjectName objectName;
	
	private final MBeanInfo beanInfo;

	MonitorMBean(String domain, Monitor<?> monitor) {
		this.monitor = monitor;
		this.objectName = createObjectName(monitor, domain);
		// createBeanInfo runs before any subclass constructor body, so overrides may rely only on
		// monitor and on subclass fields that have no initializer.
		this.beanInfo = createBeanInfo();
	}

	public ObjectName getObjectName() {
		return objectName;
	}
	
	@Override
	public Object getAttribute(String name) throws AttributeNotFoundException {
		// The base bean lists one attribute, but any name returns the monitor's current value.
		return monitor.getValue();
	}

	@Override
	public void setAttribute(Attribute attribute)
			throws InvalidAttributeValueException, MBeanException, AttributeNotFoundException {
		throw new UnsupportedOperationException("setAttribute is not implemented");
	}

	@Override
	public AttributeList getAttributes(String[] names) {
		AttributeList list = new AttributeList();
		// Names that throw AttributeNotFoundException are dropped, so the returned list can be
		// shorter than names.
		for (String name : names) {
			try {
				list.add(new Attribute(name, getAttribute(name)));
			} catch (AttributeNotFoundException e) {
			}
		}
		return list;
	}

	@Override
	public AttributeList setAttributes(AttributeList list) {
		throw new UnsupportedOperationException("setAttributes is not implemented");
	}

	@Override
	public Object invoke(String name, Object[] args, String[] sig) throws MBeanException, ReflectionException {
		throw new UnsupportedOperationException("invoke is not implemented");
	}

	@Override
	public MBeanInfo getMBeanInfo() {
		return beanInfo;
	}
	
	public static ObjectName createObjectName(Monitor<?> monitor, String domain) {
		// The domain joins the given domain and the monitor's simple class name, for example "app"
		// and a monitor of class Counter give "app_Counter"; each tag is then added to the builder
		// as a property.
		ObjectNameBuilder builder = ObjectNameBuilder.forDomain(domain + "_" + monitor.getClass().getSimpleName());
		Set<Tag> tags = monitor.tags();
		if(tags != null && !tags.isEmpty()) {
			for (Tag tag : tags) {
				builder.addProperty(tag);
			}
		}
		return builder.build();
	}
	
	protected MBeanInfo createBeanInfo() {
		MBeanAttributeInfo[] attrs = new MBeanAttributeInfo[1];
		// The attribute is described from the value at construction time, so later values of
		// another type keep this description.
		attrs[0] = createAttributeInfo("defaultKey", monitor.getValue());
		return new MBeanInfo(getClass().getName(), 
				"MonitorMBean", 
				attrs, 
				null, // constructors 
				null, // operations 
				null // notifications 
				);
	}
	
	protected MBeanAttributeInfo createAttributeInfo(String name, Object m) {
		// The type is the value's fully qualified class name and the description its simple name;
		// the attribute is readable, not writable and not an is-getter.
		String type = m.getClass().getName();
		return new MBeanAttributeInfo(name,                                   
				type,                                   
				m.getClass().getSimpleName(),                                   
				true, 
				false, 
				false);
	}
}
