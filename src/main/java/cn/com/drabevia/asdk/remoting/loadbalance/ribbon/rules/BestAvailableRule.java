package cn.com.drabevia.asdk.remoting.loadbalance.ribbon.rules;

import cn.com.drabevia.asdk.common.support.AttributeMap;

import com.netflix.loadbalancer.AbstractLoadBalancer;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.LoadBalancerStats;
import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.ServerStats;

/**
 * Chooses the server with the fewest active requests among those whose circuit is not tripped.
 * Falls back to round robin when the balancer keeps no statistics or every circuit is tripped.
 */
public class BestAvailableRule extends ConfigEnabledRoundRobinRule {

    public BestAvailableRule(AttributeMap config) {
        super(config);
    }

    @Override
    public Server choose(Object key) {
        ILoadBalancer lb = getLoadBalancer();
        if (!(lb instanceof AbstractLoadBalancer)) {
            return super.choose(key);
        }
        LoadBalancerStats stats = ((AbstractLoadBalancer) lb).getLoadBalancerStats();
        long now = System.currentTimeMillis();
        int least = Integer.MAX_VALUE;
        Server chosen = null;
        for (Server server : lb.getAllServers()) {
            ServerStats serverStats = stats.getSingleServerStat(server);
            if (serverStats.isCircuitBreakerTripped(now)) {
                continue;
            }
            int active = serverStats.getActiveRequestsCount(now);
            if (active < least) {
                least = active;
                chosen = server;
            }
        }
        return chosen != null ? chosen : super.choose(key);
    }
}
