/*
 * Static shortcuts that forward register and unregister to the DefaultMonitorRegistry singleton.
 */
package cn.com.drabevia.asdk.core.monitor;

public final class Monitors {

	public static void registerMonitor(Monitor<?> monitor){
		DefaultMonitorRegistry.getInstance().register(monitor);
	}

	public static void unRegisterMonitor(Monitor<?> monitor) {
		DefaultMonitorRegistry.getInstance().unregister(monitor);
	}

}
