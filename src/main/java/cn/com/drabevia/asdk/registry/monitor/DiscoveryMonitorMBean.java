/*
 * Management interface for counting, listing and searching the addresses a discovery monitor
 * reports.
 */
package cn.com.drabevia.asdk.registry.monitor;

import java.util.Set;

import javax.management.MXBean;

@MXBean
public interface DiscoveryMonitorMBean {
	
	int getCount();
	
	Set<String> keys();
	
	Set<String> search(String service);
	
	Set<String> all();
}
