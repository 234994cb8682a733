/*
 * Exposes a monitor whose value is a map as a JMX bean with one read-only attribute per entry,
 * named by the entry key.
 */
package cn.com.drabevia.asdk.monitor.jmx;

import cn.com.drabevia.asdk.core.monitor.Monitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;

public class MapMonitorMBean extends MonitorMBean {

    MapMonitorMBean(String domain, Monitor<?> monitor) {
        super(domain, monitor);
    }

    @Override
    public Object getAttribute(String name) throws AttributeNotFoundException {
        // Reads the live map on each call rather than a snapshot, so values reflect current
        // contents; a name missing from the map yields null instead of AttributeNotFoundException.
        Map<String, Object> objs = (Map<String, Object>) monitor.getValue();
        return objs.get(name);
    }

    @Override
    protected MBeanInfo createBeanInfo() {
        // The attribute list is fixed from the map's entries when the bean is built; keys added
        // later can still be read by name but are not listed.
        Map<String, Object> objs = (Map<String, Object>) monitor.getValue();
        List<MBeanAttributeInfo> attrs = new ArrayList<>(objs.size());
        for (Map.Entry<String, Object> object : objs.entrySet()) {
            attrs.add(createAttributeInfo(object.getKey(), object.getValue()));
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
