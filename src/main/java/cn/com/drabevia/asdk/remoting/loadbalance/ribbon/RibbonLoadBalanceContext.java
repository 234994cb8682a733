package cn.com.drabevia.asdk.remoting.loadbalance.ribbon;

import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.LoadBalancerContext;

/**
 * Ribbon's load balancer context: server statistics and the retry handler of one balancer, or of
 * none when the balancer is null.
 */
public class RibbonLoadBalanceContext extends LoadBalancerContext {

    public RibbonLoadBalanceContext(ILoadBalancer lb) {
        super(lb);
    }
}
