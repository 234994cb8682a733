/*
 * Chooses a FlowRule from a GrayScale setting: a percentage rule when the type string names the
 * percentage entry, otherwise the pass-through default rule. A null setting, a null list, an empty
 * type or an unknown type each fall back to the default rule without raising an error. The caller
 * therefore always gets a usable rule and never needs to null-check the result.
 */
package cn.com.drabevia.asdk.remoting.protocol.invoker.consumer.gray.rule;

import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.core.configuration.bean.GrayScale;
import cn.com.drabevia.asdk.core.remoting.grayscale.FlowRule;

/**
 *  一期支持「普通」即没有灰度 和 百分比 两种方式实现
 **/
public class GrayScaleRuleFactory {
    public static enum RuleType {
        /**
         * 百分比
         **/
        PERCENTAGE("percentage"),

        /**
         * 无灰度
         **/
        DEFAULT("default");
        private String type;

        RuleType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        /**
         * Exact, case-sensitive match on the type string, returning null when nothing matches or
         * when the input is null; create relies on that null to fall back to the default rule.
         */
        public static RuleType valuesOf(String type) {
            for (RuleType balancerType : values()) {
                if (balancerType.getType().equals(type)) {
                    return balancerType;
                }
            }
            return null;
        }
    }

    public static FlowRule create(GrayScale grayScale) {
        if (grayScale == null || grayScale.getList() == null) {
            return new DefaultGrayRule();
        }
        String type = grayScale.getType();
        if (StringUtils.isEmpty(type)) {
            return new DefaultGrayRule();
        }
        RuleType ruleType = RuleType.valuesOf(type);
        if (ruleType == null) {
            return new DefaultGrayRule();
        }
        FlowRule rule = null;
        // The DEFAULT constant lands in the default branch here, giving the same pass-through rule
        // as the early returns.
        switch (ruleType) {
            case PERCENTAGE:
                rule = new PercentageGrayRule(grayScale);
                break;
            default:
                rule = new DefaultGrayRule();
                break;
        }
        return rule;
    }
}
