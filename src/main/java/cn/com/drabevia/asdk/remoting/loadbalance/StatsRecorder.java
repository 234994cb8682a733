/*
 * Forwards a single request's connection and completion events to the stats of one service
 * instance.
 */
package cn.com.drabevia.asdk.remoting.loadbalance;

import cn.com.drabevia.asdk.core.remoting.loadbalance.LoadBalanceClient;
import cn.com.drabevia.asdk.core.remoting.loadbalance.ServerInstance;
import cn.com.drabevia.asdk.core.remoting.loadbalance.stat.InstanceStat;
import cn.com.drabevia.asdk.core.remoting.loadbalance.stat.LoadBalanceStats;

public class StatsRecorder {
	private final LoadBalanceClient client;
	private final LoadBalanceStats balanceStats;
	private final String serviceId;
	private final InstanceStat stat;
	private final ServerInstance instance;
	
	/**
	 * Both lookups happen here once, so every later call writes to the same InstanceStat without
	 * resolving the service or instance again.
	 */
	public StatsRecorder(String serviceId, LoadBalanceClient client, ServerInstance instance){
		this.client = client;
		this.serviceId = serviceId;
		this.instance = instance;
		this.balanceStats = client.getLoadBalanceStats(serviceId);
		this.stat = balanceStats.getSingleServerStat(instance);
	}

	public void openConnection(){
		balanceStats.openConnection(stat);
	}
	
	/**
	 * The entity, exception and duration are passed through unchanged; how they are counted is up
	 * to LoadBalanceStats.
	 */
	public void recordStats(Object entity, Throwable exception, long duration){
		balanceStats.noteRequestCompletion(stat,  entity, exception, duration);
	}
	
}
