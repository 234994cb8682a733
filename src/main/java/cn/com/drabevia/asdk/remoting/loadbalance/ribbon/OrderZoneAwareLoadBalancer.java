/*
 * A Ribbon dynamic server-list balancer that, on every choice, works out the available zones from
 * a snapshot of its load statistics. If its own zone is among them and has reachable servers, it
 * rotates over those servers with a shared counter. Otherwise it falls back to the superclass
 * choice, which uses the configured rule.
 */
package cn.com.drabevia.asdk.remoting.loadbalance.ribbon;

import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.DynamicServerListLoadBalancer;
import com.netflix.loadbalancer.IPing;
import com.netflix.loadbalancer.IRule;
import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.ServerList;
import com.netflix.loadbalancer.ServerListFilter;
import com.netflix.loadbalancer.ServerListUpdater;
import com.netflix.loadbalancer.WrapperRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Prefers the servers of its own zone (compared without case, as Ribbon keeps zones in lower
 * case): while that zone is available, its reachable servers are chosen in turn. Otherwise the rule chooses among all servers.
 */
public class OrderZoneAwareLoadBalancer<T extends Server> extends DynamicServerListLoadBalancer<T> {
    /**
     * The triggering load and blackout share passed to OrderZoneAvoidanceRule.getAvailableZones.
     */
    private static final double TRIGGERING_LOAD = 0.2d;
    private static final double TRIGGERING_BLACKOUT_PERCENTAGE = 0.99999d;
    private final String zone;
    /**
     * Shared by all calling threads, so concurrent choices advance one rotation.
     */
    private final AtomicInteger next = new AtomicInteger();

    public OrderZoneAwareLoadBalancer(String zone, IClientConfig clientConfig, IRule rule, IPing ping,
            ServerList<T> serverList, ServerListFilter<T> filter, ServerListUpdater serverListUpdater) {
        super(clientConfig, rule, ping, serverList, filter, serverListUpdater);
        this.zone = zone;
    }

    @Override
    public Server chooseServer(Object key) {
        Set<String> zones = OrderZoneAvoidanceRule.getAvailableZones(
                WrapperRule.createSnapshot(getLoadBalancerStats()), TRIGGERING_LOAD,
                TRIGGERING_BLACKOUT_PERCENTAGE);
        // zone must be non-null; it is lower-cased here because the available zone names are
        // compared as lower-case strings.
        if (zones != null && zones.contains(zone.toLowerCase())) {
            List<Server> local = new ArrayList<Server>();
            for (Server server : getReachableServers()) {
                if (zone.equalsIgnoreCase(server.getZone())) {
                    local.add(server);
                }
            }
            if (!local.isEmpty()) {
                // The mask clears the sign bit once the counter wraps past Integer.MAX_VALUE,
                // keeping the index non-negative; for example, counter 7 with 3 local servers
                // picks index 1, and the list is rebuilt on every call.
                return local.get((next.getAndIncrement() & Integer.MAX_VALUE) % local.size());
            }
        }
        return super.chooseServer(key);
    }
}
