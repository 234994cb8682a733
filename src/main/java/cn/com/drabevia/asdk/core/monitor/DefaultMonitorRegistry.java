/*
 * Fans each monitor operation out to every registry added through addRegistry, and the class is
 * reached through a lazily created singleton. With no registries added, register and unregister do
 * nothing, getRegisteredMonitors returns an empty set and isRegistered returns false. When the
 * class is initialized, its static block passes the name of a JMX registry class to
 * ClassUtils.load.
 */
package cn.com.drabevia.asdk.core.monitor;

import cn.com.drabevia.asdk.common.util.ClassUtils;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class DefaultMonitorRegistry implements MonitorRegistry {
	
	private static final Logger logger = LoggerFactory.getLogger(DefaultMonitorRegistry.class);

    /**
     * Volatile, so the unlocked first check in getInstance sees a fully built instance; the
     * synchronized block and second check create at most one.
     */
    private static volatile DefaultMonitorRegistry instance;

    /**
     * Calls are forwarded to the registries in the order they were added.
     */
    private List<MonitorRegistry> registries = new ArrayList<MonitorRegistry>();

    static {
    	ClassUtils.load("cn.com.drabevia.asdk.monitor.jmx.JmxMonitorRegistry",null);
    }

    @Override
    public Collection<Monitor<?>> getRegisteredMonitors() {
    	if (registries.isEmpty()){
    		return Collections.emptySet();
    	}
        // A HashSet, so a monitor held by several registries appears once in the result.
        Set<Monitor<?>> monitors = new HashSet<Monitor<?>>();
        for (MonitorRegistry registry : registries) {
            monitors.addAll(registry.getRegisteredMonitors());
        }
        return monitors;
    }

    @Override
    public void register(Monitor<?> monitor) {
    	if (registries.isEmpty()){
    		return ;
    	}
        for (MonitorRegistry registry : registries) {
            registry.register(monitor);
        }
    }

    @Override
    public void unregister(Monitor<?> monitor) {
     	if (registries.isEmpty()){
    		return ;
    	}
        for (MonitorRegistry registry : registries) {
            registry.unregister(monitor);
        }
    }

    @Override
    public boolean isRegistered(Monitor<?> monitor) {
     	if (registries.isEmpty()){
    		return false;
    	}
        for (MonitorRegistry registry : registries) {
            // The first registry that holds the monitor ends the search; later ones are not asked.
            if (registry.isRegistered(monitor)) {
                return true;
            }
        }
        return false;
    }

    public void addRegistry(MonitorRegistry registry) {
        // A null registry is ignored without logging.
        if (registry != null) {
            registries.add(registry);
            logger.info(registry.getClass().getName() + " is activated");
        }
    }

    public static DefaultMonitorRegistry getInstance() {
        if (null != instance) {
            return instance;
        }
        synchronized (DefaultMonitorRegistry.class) {
            if (null != instance) {
                return instance;
            }
            instance = new DefaultMonitorRegistry();
        }
        return instance;
    }

}
