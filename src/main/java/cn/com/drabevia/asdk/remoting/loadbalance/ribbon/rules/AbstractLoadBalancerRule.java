package cn.com.drabevia.asdk.remoting.loadbalance.ribbon.rules;

import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.IRule;

/**
 * A rule that keeps the load balancer it chooses from.
 */
public abstract class AbstractLoadBalancerRule implements IRule {
    private volatile ILoadBalancer lb;

    @Override
    public void setLoadBalancer(ILoadBalancer lb) {
        this.lb = lb;
    }

    @Override
    public ILoadBalancer getLoadBalancer() {
        return lb;
    }
}
