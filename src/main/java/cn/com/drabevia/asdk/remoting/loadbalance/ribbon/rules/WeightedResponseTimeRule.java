package cn.com.drabevia.asdk.remoting.loadbalance.ribbon.rules;

import cn.com.drabevia.asdk.common.support.AttributeMap;
import cn.com.drabevia.asdk.remoting.loadbalance.ribbon.ClientSupports;

/**
 * Ribbon's response-time weighting, configured from the load-balance parameters. Its weight timer
 * runs once a load balancer is set, until shutdown.
 */
public class WeightedResponseTimeRule extends com.netflix.loadbalancer.WeightedResponseTimeRule {

    public WeightedResponseTimeRule(AttributeMap config) {
        initWithNiwsConfig(ClientSupports.configWithPros(config.toMap()));
    }
}
