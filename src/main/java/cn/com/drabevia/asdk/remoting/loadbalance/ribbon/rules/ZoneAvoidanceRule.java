package cn.com.drabevia.asdk.remoting.loadbalance.ribbon.rules;

import cn.com.drabevia.asdk.common.support.AttributeMap;
import cn.com.drabevia.asdk.remoting.loadbalance.ribbon.ClientSupports;

/**
 * Ribbon's zone avoidance, configured from the load-balance parameters: round robin over the
 * available servers of the zones that are not avoided.
 */
public class ZoneAvoidanceRule extends com.netflix.loadbalancer.ZoneAvoidanceRule {

    public ZoneAvoidanceRule(AttributeMap config) {
        initWithNiwsConfig(ClientSupports.configWithPros(config.toMap()));
    }
}
