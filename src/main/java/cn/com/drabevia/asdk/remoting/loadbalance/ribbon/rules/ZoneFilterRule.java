package cn.com.drabevia.asdk.remoting.loadbalance.ribbon.rules;

import cn.com.drabevia.asdk.common.support.ParameterCompose;
import cn.com.drabevia.asdk.remoting.loadbalance.ribbon.OrderZoneAvoidanceRule;
import cn.com.drabevia.asdk.remoting.loadbalance.ribbon.rules.graph.GraphNode;
import cn.com.drabevia.asdk.remoting.loadbalance.ribbon.rules.graph.ZoneFilterPredicate;

import com.netflix.loadbalancer.LoadBalancerStats;
import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.WrapperRule;
import com.netflix.loadbalancer.ZoneSnapshot;

import java.util.Map;
import java.util.Set;

/**
 * Chooses through the zone graph: servers of nearer zones first, among the zones still available.
 * Gives null until init has built the graph.
 */
public class ZoneFilterRule extends AbstractLoadBalancerRule {
    private static final double DEFAULT_TRIGGERING_LOAD = 0.2d;
    private final ZoneFilterPredicate predicate;

    public ZoneFilterRule(ParameterCompose compose) {
        this.predicate = new ZoneFilterPredicate(compose, this);
    }

    /**
     * Builds the graph from its zones and adjacency matrix, over the balancer's current servers.
     */
    public void init(Set<GraphNode> nodes, long matrix) {
        predicate.init(nodes, matrix);
    }

    @Override
    public Server choose(Object key) {
        return predicate.chooseRandomlyAfterFiltering(getLoadBalancer().getAllServers());
    }

    /**
     * A snapshot of every zone the statistics know.
     */
    public static Map<String, ZoneSnapshot> createSnapshot(LoadBalancerStats stats) {
        return WrapperRule.createSnapshot(stats);
    }

    /**
     * The zones left after those with no instance, too many tripped circuits (the blackout share)
     * or the worst load are removed.
     */
    public static Set<String> getAvailableZones(Map<String, ZoneSnapshot> snapshot,
            double triggeringBlackoutPercentage) {
        return OrderZoneAvoidanceRule.getAvailableZones(snapshot, DEFAULT_TRIGGERING_LOAD,
                triggeringBlackoutPercentage);
    }
}
