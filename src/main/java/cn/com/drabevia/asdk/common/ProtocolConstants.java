/*
 * Holds property-key names and, in the nested Category class, scheme names that NodeTree puts
 * before :// in its scheme paths. Interface fields are implicitly public static final and the
 * nested class is implicitly public static, so every value is reached as ProtocolConstants.x or
 * Category.x without an instance. Each value is a plain lowercase string and most equal their
 * field name, but isReturn holds isreturn and Category.switchs holds relations, so code should
 * refer to the constant, not spell its name.
 */
package cn.com.drabevia.asdk.common;

/**
 * 协议类别
 * <p/>
 */
public interface ProtocolConstants {

    /**
     * 公有属性字段
     */
    String app_transcode = "app_transcode";

    /**
     * 负载均衡属性字段
     */
    String isReturn = "isreturn";
    /**
     * 流控属性字段
     */
    String maxflow = "maxflow";
    /**
     * 接口关停字段
     */
    String turnoff = "turnoff";
    /**
     * 接口关系
     */
    String rulename = "rulename";
    /**
     * Property key grouped under the interface-relation comment with rulename.
     */
    String crulecode = "crulecode";
    /**
     * 全局监控信息
     */
    String globemonitor = "globemonitor";
    /**
     * 场景行为描述字段
     */
    String scenariosname = "scenariosname";
    /**
     * 是否可用
     */
    String useable = "useable";
    /**
     * 服务接口描述
     */
    String servicename = "servicename";
    /**
     * 场景版本
     */
    String scenariosversion = "scenariosversion";
    /**
     * 服务接口版本
     */
    String serviceversion = "serviceversion";
    /**
     * 时限
     */
    String timeout = "timeout";
    /**
     * Property key grouped with timeout under the time-limit comment.
     */
    String timewindow = "timewindow";
    /**
     * 主题
     */
    String topiccode = "topiccode";
    /**
     * Property key grouped with topiccode under the topic comment.
     */
    String topicname = "topicname";
    /**
     * Property key grouped with topiccode and topicname.
     */
    String subsmap = "subsmap";
    /**
     * 场景名称
     */
    String name = "name";
    /**
     * 场景接口名称
     */
    String interfacename = "interfacename";
    /**
     * 物理组渠道流控
     */
    String physicalgroupchlflowcontrol = "physicalgroupchlflowcontrol";
    /**
     * 服务类型
     */
    String type = "type";
    /**
     * 消费订阅场景码
     */
    String tsubsmap = "tsubsmap";
    /**
     * 场景码
     */
    String scenarioscodeinterface = "scenarioscodeinterface";
    /**
     * 路由负载均衡策略
     */
    String strategy = "strategy";
    /**
     * 渠道
     */
    String channelcode = "channelcode";
    /**
     * 分组名
     */
    String physicalgroup = "physicalgroup";

    /**
     * 消息发布者系统编码
     */
    String publisher = "publisher";
    /**
     * 消息发布者系统名称
     */
    String publishername = "publishername";
    /**
     * 订阅者系统编码
     */
    String subscriber = "subscriber";
    /**
     * 订阅者系统名称
     */
    String subscribername = "subscribername";


    /**
     * 发送者是否要验证消息发送状态，默认：false 不验证
     */
    String msgverifiable = "msgverifiable";
    /**
     * 发送者是否需要在响应中追加消息发送结果，默认：false 不追加
     */
    String msgadaptive= "msgadaptive";

    /**
     * hhighlevel, hlowlevel, mhighlevel and mlowlevel are four plain keys whose text equals their
     * field names.
     */
    String hhighlevel = "hhighlevel";

    String hlowlevel = "hlowlevel";

    String mhighlevel = "mhighlevel";

    String mlowlevel = "mlowlevel";

    /**
     * Property key; its text equals the field name.
     */
    String systemname = "systemname";

    /**
     * 用于判断服务是否需要在失败的时候重试调用
     */
    String retries= "retries";

    /**
     * Property key; its text equals the field name.
     */
    String usages= "usages";
 
    /**
     * 分类名称
     */
    class Category {
        /**
         * service中属性流控信息
         */
        public static final String scenariosflowcontrol = "scenariosflowcontrol";

        /**
         * service中属性协议属性信息
         */
        public static final String loadbalance = "loadbalance";

        /**
         * Marked deprecated, so each use draws a compiler warning; NodeTree's property paths take
         * systemcode, servicecode or scenarioscode as their scheme instead.
         */
        @Deprecated
        public static final String configproperties = "configproperties";
        /**
         * service中属性整体流控信息
         */
        @Deprecated
        public static final String flowwhole = "flowwhole";
        /**
         * service中属性协议属性信息
         */
        public static final String crelation = "crelation";
        /**
         * service中属性消费者流控信息
         */
        @Deprecated
        public static final String flowconsumer = "flowconsumer";
        /**
         * service中属性协议属性信息
         */
        public static final String systemmonitor = "systemmonitor";
        /**
         * service中属性渠道流控信息
         */
        public static final String channelflowcontrol = "channelflowcontrol";

        /**
         * 服务监控
         */
        public static final String servicemonitor = "servicemonitor";
        /**
         * service中属性协议属性信息
         */
        public static final String provider = "provider";
        /**
         * service中属性协议属性信息
         */
        public static final String relation = "relation";
        /**
         * 场景逻辑编码
         */
        public static final String scenarioscode = "scenarioscode";
        /**
         * 交易场景编码
         */
        public static final String rulecode = "rulecode";

        /**
         * service中属性协议属性信息
         */
        public static final String systemcode = "systemcode";
        /**
         * service中属性协议属性信息
         */
        @Deprecated
        public static final String operationproperties = "operationproperties";
        /**
         * service中属性供应者流控信息
         */
        public static final String providerflowcontrol = "providerflowcontrol";
        /**
         * service中属性物理组流控信息
         */
        public static final String physicalgroupflowcontrol = "physicalgroupflowcontrol";
        /**
         * service中属性物理组流控信息
         */
        public static final String physicalgroupchlflowcontrol = "physicalgroupchlflowcontrol";

        /**
         * Same text as NodeTree.PRIORITY, which toSystemPriorityPath uses as its scheme.
         */
        public static final String priority = "priority";

        /**
         * Same text as NodeTree.MONITOR, the scheme of toScenarioMonitorPath.
         */
        public static final String monitor = "monitor";

        public static final String consumerflowcontrol = "consumerflowcontrol";
        /**
         * NodeTree's consumer physical-group path takes physicalgroupflowcontrol as its scheme,
         * not this value.
         */
        public static final String consumerphysicalgroupflowcontrol = "consumerphysicalgroupflowcontrol";
        /**
         * service中属性协议属性信息
         */
        public static final String consumer = "consumer";
        /**
         * 服务平台逻辑编码
         */
        public static final String servicecode = "servicecode";
        /**
         * 服务整体流控信息
         */
        public static final String serviceflowcontrol = "serviceflowcontrol";
        /**
         * 服务渠道流控信息
         */
        public static final String servicechflowcontrol = "servicechflowcontrol";
        /**
         * 场景渠道流控信息
         */
        public static final String scenarioschflowcontrol = "scenarioschflowcontrol";

        /**
         * 服务消费者断路配置信息
         */
        public static final String circuitbreak = "circuitbreak";

        /**
         * 场景熔断配置信息
         */
        public static final String circuit = "circuit";

        /**
         * 服务熔断配置信息
         */
        public static final String systemcircuitbreak = "systemcircuitbreak";

        /**
         * 场景降级配置信息
         */
        public static final String scenecircuitbreak = "scenecircuitbreak";

        /**
         * 全局监控信息
         */
        public static final String globemonitor = "globemonitor";

        public static final String sleuth = "sleuth";

        public static final String dynamicservice = "dynamicservice";
        /**
         * 服务黑名单配置
         */
        public static final String blacklist = "blacklist";
        /**
         * 服务白名单配置
         */
        public static final String whitelist = "whitelist";
        /**
         * 服务黑白名单开关配置
         */
        public static final String switchs = "relations";
        public static final String grayscale = "grayscale";
        public static final String orgflow = "orgflow";
    }
}
