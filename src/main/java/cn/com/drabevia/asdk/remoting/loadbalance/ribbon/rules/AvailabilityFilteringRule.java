package cn.com.drabevia.asdk.remoting.loadbalance.ribbon.rules;

import cn.com.drabevia.asdk.common.support.AttributeMap;
import cn.com.drabevia.asdk.remoting.loadbalance.ribbon.ClientSupports;

/**
 * Ribbon's availability filtering, configured from the load-balance parameters: round robin that
 * skips servers whose circuit is tripped or whose concurrent requests reach the limit.
 */
public class AvailabilityFilteringRule extends com.netflix.loadbalancer.AvailabilityFilteringRule {

    public AvailabilityFilteringRule(AttributeMap config) {
        initWithNiwsConfig(ClientSupports.configWithPros(config.toMap()));
    }
}
