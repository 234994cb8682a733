/*
 * Base rule that holds a configuration map for subclasses and hands server choice to an inner
 * Ribbon RoundRobinRule. setLoadBalancer must be called before choose, because it passes the load
 * balancer to the inner rule as well as storing it.
 */
package cn.com.drabevia.asdk.remoting.loadbalance.ribbon.rules;

import cn.com.drabevia.asdk.common.support.AttributeMap;

import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.IRule;
import com.netflix.loadbalancer.Server;

abstract class ConfigEnabledRoundRobinRule extends AbstractLoadBalancerRule implements IRule {

    com.netflix.loadbalancer.RoundRobinRule roundRobinRule = new com.netflix.loadbalancer.RoundRobinRule();
    protected final AttributeMap config;
    private ILoadBalancer lb;

    protected ConfigEnabledRoundRobinRule(AttributeMap config) {
        this.config = config;
    }

    public void setLoadBalancer(ILoadBalancer lb) {
        this.lb = lb;
        roundRobinRule.setLoadBalancer(lb);
    }

    public ILoadBalancer getLoadBalancer() {
        return lb;
    }

    /**
     * Throws only if roundRobinRule has been set to null after the field initializer.
     */
    public Server choose(Object key) {
        if (roundRobinRule != null) {
            return roundRobinRule.choose(key);
        } else {
            throw new IllegalArgumentException("This class has not been initialized with the RoundRobinRule class");
        }
    }

}
