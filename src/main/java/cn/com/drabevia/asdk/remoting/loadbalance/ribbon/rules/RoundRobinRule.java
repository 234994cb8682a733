package cn.com.drabevia.asdk.remoting.loadbalance.ribbon.rules;

/**
 * Ribbon's round robin over the reachable servers.
 */
public class RoundRobinRule extends com.netflix.loadbalancer.RoundRobinRule {
}
