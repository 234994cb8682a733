/*
 * Wraps another IRule so that a request can be pinned to one specific server instance. When the
 * current BalanceContext names a non-blank target instance id, choose searches the balancer's
 * servers for the InstanceServer with that uid and returns it, or null. Otherwise selection is
 * left to the wrapped rule. The load balancer is stored in and read from the wrapped rule, and
 * doUpdate is forwarded to it when it supports updates.
 */
package cn.com.drabevia.asdk.remoting.protocol.invoker.loadbalancer.ribbon;

import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.remoting.loadbalance.ribbon.InstanceServer;
import cn.com.drabevia.asdk.remoting.protocol.invoker.loadbalancer.BalanceContext;

import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.IRule;
import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.ServerListUpdater;
import com.netflix.loadbalancer.WrapperRule;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContextRule extends WrapperRule implements ServerListUpdater.UpdateAction {

    private static Logger log = LoggerFactory.getLogger(ContextRule.class);

    private final IRule wrapper;

    public ContextRule(IRule wrapper) {
        super(wrapper);
        this.wrapper = wrapper;
    }

    /**
     * Example: with target "a1" and servers whose uids are "a1" and "b2", the first server is
     * returned. At least one reachable server is required, even though the match is searched among
     * all servers.
     */
    @Override
    public Server choose(Object key) {
        if (BalanceContext.getInstance() == null) {// select by default
                                                   // loadbalancer
            return wrapper.choose(key);
        }
        BalanceContext context = BalanceContext.getInstance();
        String targetId = context.getTargetInstance();
        if (StringUtils.isBlank(targetId)) {
            return wrapper.choose(key);
        }

        // getLoadBalancer is overridden to read from the wrapped rule, so both selection paths see
        // the same balancer.
        ILoadBalancer lb = getLoadBalancer();
        List<Server> reachableServers = lb.getReachableServers();
        List<Server> allServers = lb.getAllServers();
        int upCount = reachableServers.size();
        int serverCount = allServers.size();
        if ((upCount == 0) || (serverCount == 0)) {
            log.warn("No up servers available from load "
                    + "balancer: " + lb);
            return null;
        }

        // Servers that are not InstanceServer, and those with a blank uid, are skipped; the first
        // match wins.
        for (Server server : allServers) {
            if (!(server instanceof InstanceServer)) {
                continue;
            }
            InstanceServer instanceServer = (InstanceServer) server;
            if (StringUtils.isBlank(instanceServer.getUid())) {
                continue;
            }
            if (targetId.equals(instanceServer.getUid())) {
                return server;
            }
        }

        // A target that is missing gives null instead of falling back to the wrapped rule, so
        // pinning stays strict.
        log.warn("Target server mismatch.[{}]", targetId);
        return null;
    }

    /**
     * The balancer lives only in the wrapped rule; the fields inherited from WrapperRule are not
     * used by these overrides.
     */
    @Override
    public void setLoadBalancer(ILoadBalancer lb) {
        wrapper.setLoadBalancer(lb);
    }

    @Override
    public ILoadBalancer getLoadBalancer() {
        return wrapper.getLoadBalancer();
    }

    @Override
    public IRule getWrapper() {
        return wrapper;
    }

    /**
     * Rules that do not implement UpdateAction make this a no-op.
     */
    @Override
    public void doUpdate() {
        if (wrapper instanceof ServerListUpdater.UpdateAction) {
            ((ServerListUpdater.UpdateAction) wrapper).doUpdate();
        }
    }
}
