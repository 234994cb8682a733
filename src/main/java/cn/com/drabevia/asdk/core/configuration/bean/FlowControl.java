/*
 * Flow-control rule parsed from a key-value source: a strategy, a maximum flow, a usable flag and
 * an optional scope of channel or physical group. valueOf is the only way to get an instance, and
 * it returns null when no strategy is given. The static builders produce keys for provider,
 * consumer, scenario and service rules, each ending in whole or channel.
 */
package cn.com.drabevia.asdk.core.configuration.bean;

import cn.com.drabevia.asdk.common.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class FlowControl extends BaseBean {
    private String channel;
    private String physicalgroup;
    private Boolean useable;
    private Integer maxFlow;
    private String strategy;

    private FlowControl(String source) {
        super(source);
    }

    public boolean isUseable() {
        // A null useable, as when the source omits it, counts as not usable.
        return Boolean.TRUE.equals(this.useable);
    }

    public void setUseable(boolean useable) {
        this.useable = useable;
    }

    public Integer getMaxFlow() {
        return this.maxFlow;
    }

    public void setMaxFlow(Integer maxFlow) {
        this.maxFlow = maxFlow;
    }

    public String getStrategy() {
        return this.strategy;
    }

    public void setStrategy(String strategy) {
        this.strategy = strategy;
    }

    public String getChannel() {
        return this.channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public Boolean isWhole() {
        // Whole means neither a channel nor a physical group is set. Both can be set at once, and
        // then isChannel and isGroup are both true.
        return this.channel == null && this.physicalgroup == null;
    }

    public Boolean isChannel() {
        return this.channel != null;
    }

    public boolean isGroup() {
        return this.physicalgroup != null;
    }

    public String getPhysicalgroup() {
        return this.physicalgroup;
    }

    public void setPhysicalgroup(String physicalgroup) {
        this.physicalgroup = physicalgroup;
    }

    public static FlowControl valueOf(String uri) {
        FlowControl flow = new FlowControl(uri);
        Map<String, String> param = StringUtils.tobuildStringMap(uri);
        if(param == null) param = new HashMap<String, String>();
        String channel = param.get("flowchannelcode");
        // When flowchannelcode is empty, this falls back to the channelcode key and rebuilds the
        // bean so that its source names flowchannelcode. String.replace rewrites every occurrence:
        // "channelcode=C1&strategy=s" becomes "flowchannelcode=C1&strategy=s".
        if(StringUtils.isEmpty(channel)) {
            channel = param.get("channelcode");
            // The rebuild happens before any setter runs, so the settings below land on the new
            // bean.
            flow = new FlowControl(uri.replace("channelcode", "flowchannelcode"));
        }

        String physicalgroup = param.get("physicalgroup");
        String strategy = param.get("strategy");
        String max = param.get("maxflow");
        String use = param.get("useable");
        if(StringUtils.isNotBlank(max)) {
            // Integer.valueOf throws NumberFormatException on non-numeric maxflow, even before the
            // strategy check.
            int maxFlow = Integer.valueOf(max);
            flow.setMaxFlow(maxFlow);
        }

        if(StringUtils.isNotBlank(use)) {
            boolean useable = Boolean.valueOf(use);
            flow.setUseable(useable);
        }

        // Callers must handle null: a source without a non-blank strategy yields no rule, whatever
        // else it holds.
        if(StringUtils.isBlank(strategy)) {
            return null;
        } else {
            flow.setChannel(channel);
            flow.setStrategy(strategy);
            flow.setPhysicalgroup(physicalgroup);
            // The parsed map is kept only on this path, and it still holds the channel key as
            // parsed.
            flow.setParaments(param);
            return flow;
        }
    }

    public static String toProviderKey(String systemCode, boolean isWhole) {
        // The flag picks the last part: systemCode, "/", "asprovider", "/", then "whole" when true
        // or "channel" when false.
        return StringUtils.concat(systemCode, "/", "asprovider", "/", isWhole?"whole":"channel");
    }

    public static String toProviderGroupKey(String systemCode, boolean isWhole) {
        return StringUtils.concat(systemCode, "/", "asprovider", "/", "group", "/", isWhole?"whole":"channel");
    }

    public static String toConsumerKey(String systemCode, boolean isWhole) {
        return StringUtils.concat(systemCode, "/", "asconsumer", "/", isWhole?"whole":"channel");
    }

    public static String toConsumerGroupKey(String systemCode, boolean isWhole) {
        return StringUtils.concat(systemCode, "/", "asconsumer", "/", "group", "/", isWhole?"whole":"channel");
    }

    public static String toScenarioKey(String service, String version, String scenario, String scenarioVersion, boolean isWhole) {
        return StringUtils.concat(service, "/", version, "/", scenario, "/", scenarioVersion, "/", "flowctl", "/", isWhole?"whole":"channel");
    }

    public static String toServiceKey(String service, String version, boolean isWhole) {
        return StringUtils.concat(service, "/", version, "/", "flowctl", "/", isWhole?"whole":"channel");
    }
}
