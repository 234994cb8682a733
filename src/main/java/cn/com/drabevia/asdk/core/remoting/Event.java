/*
 * Lists the kinds of data-change events, each tied to a lowercase category string. valuesOf maps a
 * category string back to its constant.
 */
package cn.com.drabevia.asdk.core.remoting;

/**
 * 事件类型
 */
public enum Event {

    PROVIDER("provider"), //提供者

    /**
     * 关系
     */
    RELATION("relation"),

    SCENARIOSCODE("scenarioscode"), // 新场景下线事件

    RULECODE("rulecode"), // 新规则下线事件

    SYSTEMCODE("systemcode"), // 系统编码下线事件

    SCENARIOS_FLOWCONTROL("scenariosflowcontrol"),// 流控-场景事件
    SERVICE_FLOWCONTROL("serviceflowcontrol"), // 流控-服务

    LOADBALANCE("loadbalance"), // 服务路由

    DYNAMIC_SERVICE("dynamicservice"), // 权重服务

    @Deprecated
    CONFIG_PROPERTIES("configproperties"),

    CRELATION("crelation"), // 关系
    @Deprecated
    FLOW_WHOLE("flowwhole"), // 全局流控
    @Deprecated
    FLOW_CONSUMER("flowconsumer"), // 消费者流控

    SYSTEM_MONITOR("systemmonitor"),

    SERVICE_MONITOR("servicemonitor"),

    CHANNEL_FLOWCONTROL("channelflowcontrol"), // 流控-渠道

    @Deprecated
    OPERATION_PROPERTIES("operationproperties"),

    PROVIDER_FLOWCONTROL("providerflowcontrol"),

    // 物理组流控
    PHYSICAL_GROUP_FLOWCONTROL("physicalgroupflowcontrol"),

    PHYSICAL_GROUP_CHL_FLOWCONTROL("physicalgroupchlflowcontrol"),

    PRIORITY("priority"),

    MONITOR("monitor"),

    CONSUMER_FLOWCONTROL("consumerflowcontrol"),
    // 消费者流控-物理组
    CONSUMER_PHYSICAL_GROUP_FLOWCONTROL("consumerphysicalgroupflowcontrol"),

    SCENARIOS_CH_FLOWCONTROL("scenarioschflowcontrol"), // 场景级别-渠道流控

    SERVICE_CH_FLOWCONTROL("servicechflowcontrol"), // 服务级别-渠道流控

    /**
     * The category is "servicecode", not "serviceproperties", so valuesOf finds this constant only
     * by that string.
     */
    SERVICE_PROPERTIES("servicecode"),

    GLOBE_MONITOR("globemonitor"),

    CIRCUITBREAK("circuitbreak"),

    CIRCUIT("circuit"),

    // 系统级别-熔断
    SYSTEM_CIRCUIT_BREAK("systemcircuitbreak"),

    // 链路追踪
    SLEUTH("sleuth"),

    BLACKLIST("blacklist"),

    WHITELIST("whitelist"),

    /**
     * The category is "relations", so it does not clash with RELATION, whose category is
     * "relation".
     */
    RELATIONCTRL("relations"),

    GRAYSCALE("grayscale"),

    ORGFLOW("orgflow"),

    ;

    private String category;

    Event(String category) {
        this.category = category;
    }

    /**
     * Scans every constant and compares categories exactly, so case matters and "Provider" matches
     * nothing, and "circuit" never returns CIRCUITBREAK. All categories are distinct, so at most
     * one constant can match. It returns null rather than throwing when nothing matches, including
     * for a null argument, because e.category.equals(null) is false.
     */
    public static Event valuesOf(String category) {
        for (Event e : values()) {
            if (e.category.equals(category)) {
                return e;
            }
        }
        return null;
    }
}
