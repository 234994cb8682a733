/*
 * Turns the graph's path lengths into a FilterChain that prefers servers from closer zones. init
 * first registers one filter per weight key in ascending weight order. It then gives each server's
 * position in the load balancer's list to the filter for its zone's weight.
 * chooseRandomlyAfterFiltering asks the chain for a server among the zones that ZoneFilterRule
 * reports as available.
 */
package cn.com.drabevia.asdk.remoting.loadbalance.ribbon.rules.graph;

import cn.com.drabevia.asdk.common.support.ParameterCompose;
import cn.com.drabevia.asdk.remoting.loadbalance.ribbon.rules.ZoneFilterRule;

import com.netflix.loadbalancer.AbstractLoadBalancer;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.LoadBalancerStats;
import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.ZoneSnapshot;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class ZoneFilterPredicate extends GraphPredicate {
	private ZoneFilterRule rule;
	/**
	 * Null until init finishes; until then chooseRandomlyAfterFiltering returns null.
	 */
	private volatile FilterChain chain;

	public ZoneFilterPredicate(ParameterCompose compose, ZoneFilterRule rule) {
		super(compose);
		this.rule = rule;
	}

	@Override
	public Server chooseRandomlyAfterFiltering(List<Server> servers) {
		if (chain == null)
			return null;

		LoadBalancerStats stats = null;
		ILoadBalancer lb = rule.getLoadBalancer();
		if (lb instanceof AbstractLoadBalancer) {
			stats = ((AbstractLoadBalancer) lb).getLoadBalancerStats();
			Map<String, ZoneSnapshot> zoneSnapshot = ZoneFilterRule.createSnapshot(stats);
			Set<String> availableZones = ZoneFilterRule.getAvailableZones(zoneSnapshot, 0.99999);
			// The chain holds list positions recorded by init, so servers must follow the order
			// getAllServers had at that time.
			return chain.chooseOne(servers, availableZones);
		}

		return null;
	}

	@Override
	public synchronized void init(Set<GraphNode> nodes, long matrix) {
		super.init(nodes, matrix);

		FilterChain.Builder builder = FilterChain.NEW();
		for (List<Weight> ns : weights()) {
			for (Weight weight : ns) {
				// 构造weight key节点
				builder.with(toWeightKey(weight.weight));
			}
		}

		List<Server> servers = rule.getLoadBalancer().getAllServers();
		if (servers.isEmpty()) {
			chain = builder.build();
		} else {
			int count = 0;
			for (Server server : servers) {
				// Zones missing from the mapping get weight -1. Their servers therefore fall into
				// key_weight_-1, which is added after the graph-derived keys.
				builder.with(toWeightKey(weight(server.getZone()))).addIndex(count++);
			}
			chain = builder.build();
		}
	}

	private String toWeightKey(int weight) {
		return "key_weight_" + weight;
	}

}
