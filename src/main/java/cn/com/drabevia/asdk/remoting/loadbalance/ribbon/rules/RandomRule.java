package cn.com.drabevia.asdk.remoting.loadbalance.ribbon.rules;

/**
 * Ribbon's random choice among the reachable servers.
 */
public class RandomRule extends com.netflix.loadbalancer.RandomRule {
}
