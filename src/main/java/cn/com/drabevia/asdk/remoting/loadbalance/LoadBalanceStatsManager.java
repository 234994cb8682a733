/*
 * Hands out one LoadBalanceStats per service id through a Guava LoadingCache, creating it on first
 * request with the id as its name.
 */
package cn.com.drabevia.asdk.remoting.loadbalance;

import cn.com.drabevia.asdk.core.remoting.loadbalance.stat.LoadBalanceStats;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class LoadBalanceStatsManager {
	private final LoadingCache<String, LoadBalanceStats> serverStatsCache = CacheBuilder.newBuilder()
			.expireAfterAccess(24, TimeUnit.HOURS).build(new CacheLoader<String, LoadBalanceStats>(){
				@Override
				public LoadBalanceStats load(String server) {
					LoadBalanceStats stats = new LoadBalanceStats();
					stats.setName(server);
					return stats;
				}});
	
	public LoadBalanceStats get(String serviceId) {
		try {
			return serverStatsCache.get(serviceId);
		} catch (ExecutionException e) {
			LoadBalanceStats stats = new LoadBalanceStats();
			stats.setName(serviceId);
			serverStatsCache.asMap().putIfAbsent(serviceId, stats);
			return stats;
		}
	}
	
}
