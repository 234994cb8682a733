/*
 * Chooses servers in priority tiers. doUpdate, run as a server-list update action, sorts each
 * InstanceServer from the load balancer into three groups by the service-key parameter of its URI.
 * choose walks the non-empty groups in order: same-area systems, then OutGoing gateways, then
 * InGoing gateways. It takes the first server that a group's round robin finds alive and ready.
 * Servers that are not InstanceServer, or that lack the parameter, are ignored. Each update builds
 * new groups and swaps the whole list in with one assignment.
 */
package cn.com.drabevia.asdk.remoting.loadbalance.ribbon.rules;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.remoting.loadbalance.ribbon.InstanceServer;

import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.ServerListUpdater;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EsbGatewayRoundRule extends AbstractLoadBalancerRule implements ServerListUpdater.UpdateAction {

    private static Logger log = LoggerFactory.getLogger(EsbGatewayRoundRule.class);

    /**
     * One tier: a fixed server list plus its own cyclic counter, so round robin in one tier never
     * shifts another tier's position.
     */
    private class CurrentServerSelector {
        private final List<Server> allServers = new ArrayList<Server>();
        private AtomicInteger nextServerCyclicCounter = new AtomicInteger(0);

        /**
         * Lock-free cyclic increment: it retries the compare-and-set until no other thread changed
         * the counter in between. With modulo 3 the counter goes 0, 1, 2, 0, so the very first
         * pick is index 1, not 0.
         */
        private int incrementAndGetModulo(int modulo) {
            for (; ; ) {
                int current = nextServerCyclicCounter.get();
                int next = (current + 1) % modulo;
                if (nextServerCyclicCounter.compareAndSet(current, next)) {
                    return next;
                }
            }
        }

        private Server choose() {
            if (allServers.isEmpty()) {
                log.warn("no load balancer");
                return null;
            }

            Server server = null;
            int count = 0;
            // At most MAX_TIMES picks; with three servers, ten picks visit each one at least three
            // times.
            while (count++ < MAX_TIMES) {
                int serverCount = allServers.size();
                if (serverCount == 0) {
                    log.warn("No up servers available from load balancer: " + EsbGatewayRoundRule.this);
                    return null;
                }

                int nextServerIndex = incrementAndGetModulo(serverCount);
                server = allServers.get(nextServerIndex);

                // A null entry costs one attempt toward MAX_TIMES; the thread yields before the
                // next pick.
                if (server == null) {
                    /* Transient. */
                    Thread.yield();
                    continue;
                }

                if (server.isAlive() && (server.isReadyToServe())) {
                    return (server);
                }

                // Next.
                server = null;
            }

            // After the loop ends naturally count is 11, so this always logs, and server is null
            // here, so the method returns null.
            if (count >= MAX_TIMES) {
                log.warn("No available alive servers after " + MAX_TIMES + " tries from load balancer: " + EsbGatewayRoundRule.this);
            }
            return server;
        }
    }

    private static final int MAX_TIMES = 10;

    private List<CurrentServerSelector> serverSelectors;

    @Override
    public Server choose(Object key) {
        // Reads the field once, so the loop sees one list even if doUpdate swaps it meanwhile;
        // null means no update has run yet.
        List<CurrentServerSelector> currentServerSelectors = serverSelectors;
        if (currentServerSelectors == null) {
            return null;
        }

        // Moves to the next tier only when the current one yields no alive, ready server within
        // its tries.
        for (CurrentServerSelector serverSelector : currentServerSelectors) {
            Server server = serverSelector.choose();
            if (server != null) {
                return server;
            }
        }

        return null;
    }

    @Override
    public void doUpdate() {
        CurrentServerSelector sameAreaSystemServerSelector = new CurrentServerSelector();
        CurrentServerSelector outGatewayServerSelector = new CurrentServerSelector();
        CurrentServerSelector inGatewayServerSelector = new CurrentServerSelector();
        List<CurrentServerSelector> newServerSelectors = new ArrayList<CurrentServerSelector>();

        for (Server instance : getLoadBalancer().getAllServers()) {
            if (instance instanceof InstanceServer) {
                InstanceServer instanceServer = (InstanceServer) instance;
                // A value containing OutGoing goes to the outbound tier even if it also contains
                // InGoing, because that test comes first. Any other non-empty value goes to the
                // same-area tier.
                String appName = instanceServer.getInstance().uri().getParameter(Constants.COMMON_SERVICE_KEY);
                if (appName == null || appName.length() <= 0) {
                    continue;
                } else if (appName.contains("OutGoing")) {
                    //南向路由
                    outGatewayServerSelector.allServers.add(instance);
                } else if (appName.contains("InGoing")) {
                    //北向路由
                    inGatewayServerSelector.allServers.add(instance);
                } else {
                    //本区域系统
                    sameAreaSystemServerSelector.allServers.add(instance);
                }
            }
        }

        // Empty tiers are left out, so choose never spends tries on them; the order of these adds
        // sets the priority.
        if (!sameAreaSystemServerSelector.allServers.isEmpty()) {
            newServerSelectors.add(sameAreaSystemServerSelector);
        }

        if (!outGatewayServerSelector.allServers.isEmpty()) {
            newServerSelectors.add(outGatewayServerSelector);
        }

        if (!inGatewayServerSelector.allServers.isEmpty()) {
            newServerSelectors.add(inGatewayServerSelector);
        }

        //按优先级放到这里，默认从第一个开始取，失败了就取下一个
        serverSelectors = newServerSelectors;
    }
}
