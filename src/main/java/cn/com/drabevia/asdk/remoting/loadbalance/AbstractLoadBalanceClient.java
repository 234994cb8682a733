/*
 * Runs a request against one server instance of a service and ties the call to per-service
 * load-balancing statistics. The execute overload without an instance picks one through choose and
 * then joins the instance-specific execute. That overload wraps a fresh StatsRecorder around the
 * call and hands everything to the subclass's doExecute. Both execute methods are final, so
 * subclasses only supply doExecute.
 */
package cn.com.drabevia.asdk.remoting.loadbalance;

import cn.com.drabevia.asdk.common.lifecycle.DefaultLifecycle;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.remoting.loadbalance.LoadBalanceClient;
import cn.com.drabevia.asdk.core.remoting.loadbalance.LoadBalanceRequest;
import cn.com.drabevia.asdk.core.remoting.loadbalance.ServerInstance;
import cn.com.drabevia.asdk.core.remoting.loadbalance.stat.LoadBalanceStats;

import java.io.IOException;

public abstract class AbstractLoadBalanceClient<T extends ServerInstance> extends DefaultLifecycle implements LoadBalanceClient<Result, T> {

	/**
	 * Stats live per client object, so two clients for the same serviceId keep separate figures.
	 */
	private LoadBalanceStatsManager manager = new LoadBalanceStatsManager();
	
	@Override
	public final Result execute(String serviceId, T serverInstance, LoadBalanceRequest<T> request) throws IOException{
		Result returnVal;
		// A new recorder per call binds this request to the chosen instance's stat entry before
		// doExecute starts.
		returnVal = this.doExecute(serviceId, serverInstance, request, new StatsRecorder(serviceId, this, serverInstance));
		return returnVal;
	}
	
	protected abstract Result doExecute(String serviceId, T serverInstance, LoadBalanceRequest<T> request, StatsRecorder statsRecorder) throws IOException;

	@Override
	public final Result execute(String serviceId, LoadBalanceRequest<T> request) throws IOException {
		return this.execute(serviceId, choose(serviceId), request);
	}


	@Override
	public LoadBalanceStats getLoadBalanceStats(String serviceId) {
		return manager.get(serviceId);
	}
	
	
}
