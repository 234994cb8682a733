/*
 * Builds a Ribbon IRule from a string parameter map, chosen by the value under
 * LOADBALANCE_RULE_TYPE_KEY, and releases rules again through destroy. A null or empty map, a
 * missing or empty type, or an unrecognised type yields a RoundRobinRule without applying any
 * configuration. For a recognised type, ClientSupports.configWithPros is applied to the parameters
 * first. The availability, best-available, weighted and zone rules then receive the same
 * parameters as an AttributeMap.
 */
package cn.com.drabevia.asdk.remoting.protocol.invoker.loadbalancer.ribbon;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.support.AttributeMap;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.remoting.loadbalance.ribbon.ClientSupports;
import cn.com.drabevia.asdk.remoting.loadbalance.ribbon.rules.AvailabilityFilteringRule;
import cn.com.drabevia.asdk.remoting.loadbalance.ribbon.rules.BestAvailableRule;
import cn.com.drabevia.asdk.remoting.loadbalance.ribbon.rules.EsbGatewayRoundRule;
import cn.com.drabevia.asdk.remoting.loadbalance.ribbon.rules.RandomRule;
import cn.com.drabevia.asdk.remoting.loadbalance.ribbon.rules.RetryRule;
import cn.com.drabevia.asdk.remoting.loadbalance.ribbon.rules.RoundRobinRule;
import cn.com.drabevia.asdk.remoting.loadbalance.ribbon.rules.WeightedResponseTimeRule;
import cn.com.drabevia.asdk.remoting.loadbalance.ribbon.rules.ZoneAvoidanceRule;

import com.netflix.loadbalancer.IRule;
import com.netflix.loadbalancer.WrapperRule;

import java.util.Map;

public class BalanceRuleFactory {

    /**
     * Maps configuration strings to rules; RESPONSE and WEIGHT both produce the
     * weighted-response-time rule.
     */
    public static enum RuleType {
        BEST("best"), AVAILABLE("available"), ZONE("zone"), RANDOM("random"), 
        ESB_GATEWAY("esbGateway"),RETRY("retry"), RESPONSE("response"),WEIGHT("weight"), ROUND("round");

        private String type;

        private RuleType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        /**
         * The match is exact and case-sensitive, so "Round" or null returns null, which create
         * treats as a fallback to round robin.
         */
        public static RuleType valuesOf(String type) {
            for (RuleType balancerType : RuleType.values()) {
                if (balancerType.getType().equals(type)) {
                    return balancerType;
                }
            }
            return null;
        }
    }

    public static IRule create(Map<String, String> parameters) {
        if (parameters == null || parameters.isEmpty()) {
            return new RoundRobinRule();
        }
        String type = parameters.get(Constants.LOADBALANCE_RULE_TYPE_KEY.name());
        if (StringUtils.isEmpty(type))
            return new RoundRobinRule();
        RuleType ruleType = RuleType.valuesOf(type);
        if (ruleType == null) {
            return new RoundRobinRule();
        }
        // Runs only after the type is recognised; its return value is not used here.
        ClientSupports.configWithPros(parameters);

        IRule rule = null;
        switch (ruleType) {
        case AVAILABLE:
            rule = new AvailabilityFilteringRule(AttributeMap.fromMap(parameters));
            break;
        case BEST:
            rule = new BestAvailableRule(AttributeMap.fromMap(parameters));
            break;
        case RANDOM:
            rule = new RandomRule();
            break;
        case ESB_GATEWAY:
            rule = new EsbGatewayRoundRule();
            break;
        case RESPONSE:
        case WEIGHT:
            rule = new WeightedResponseTimeRule(AttributeMap.fromMap(parameters));
            break;
        case RETRY:
            RetryRule retry = new RetryRule();
            // Reads the maximum retry time from LOADBALANCE_RULE_MAXTIME_KEY, defaulting to 5 * 60
            // * 1000 = 300000 ms when it is absent.
            long max = AttributeMap.fromMap(parameters).attr(Constants.LOADBALANCE_RULE_MAXTIME_KEY).getAsLong(5 * 60 * 1000L);
            retry.setMaxRetryMillis(max);
            rule = retry;
            break;
        case ZONE:
            rule = new ZoneAvoidanceRule(AttributeMap.fromMap(parameters));
            break;
        // ROUND has no case of its own and ends up here, still producing a RoundRobinRule.
        default:
            rule = new RoundRobinRule();
            break;
        }
        return rule;
    }

    /**
     * Only WeightedResponseTimeRule, bare or inside a WrapperRule, is shut down here; any other
     * rule, and null, is a no-op.
     */
    public static void destroy(IRule rule) {
        if (rule == null) {
            return;
        }
        // Unwraps exactly one level. The inner rule of a ContextRule is reached, but a wrapper
        // nested inside another wrapper is not.
        if (rule instanceof WrapperRule) {
            rule = ((WrapperRule) rule).getWrapper();
        }
        if (rule instanceof WeightedResponseTimeRule) {
            ((WeightedResponseTimeRule) rule).shutdown();
        }
    }
}
