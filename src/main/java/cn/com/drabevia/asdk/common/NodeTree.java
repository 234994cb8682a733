package cn.com.drabevia.asdk.common;

import cn.com.drabevia.asdk.common.ProtocolConstants.Category;

/**
 * 节点树
 */
public class NodeTree {

    /**
     * 节点分隔符
     */
    public static final String PATH_SEPARATOR = "/";
    /**
     * 协议分隔符
     */
    public static final String PROTOCOL_SEPARATOR = "://";
    /**
     * 全局分类根节点
     */
    public static final String DEFAULT_ROOT = "agree";
    /**
     * 系统分类根节点
     */
    public static final String DEFAULT_SYSTEM = "systems";
    /**
     * 全局参数分类名称
     */
    public static final String DEFAULT_GLOBAL = "global";
    /**
     * 全局分类路径
     */
    public static final String GLOBAL_PREFIX = "/" + DEFAULT_ROOT + "/";
    /**
     * 系统分类路径
     */
    public static final String SYSTEM_PREFIX = "/" + DEFAULT_ROOT + "/" + DEFAULT_SYSTEM + "/";
    /**
     * 注册信息
     */
    public static final String ASPROVIDERS = "asprovider";
    /**
     * Registry type segments: toProviderRegistryPath and toConsumerRegistryPath pass ASPROVIDERS
     * and ASCONSUMERS as the last segment of toRegistryPath, and the scheme paths below put them
     * right after the service segment.
     */
    public static final String ASCONSUMERS = "asconsumer";
    public static final String ASPUBLISHERS = "aspublisher";
    public static final String ASSUBSCRIBERS = "assubscriber";
    /**
     * PROVIDERS and CONSUMERS are the leaf segments of toSystemProvidersPath and
     * toSystemConsumersPath, and CONSUMERS also ends toServiceConsumersPath.
     */
    public static final String PROVIDERS = "providers";
    public static final String CONSUMERS = "consumers";
    public static final String FLOWCONTROL = "flowcontrol";
    public static final String GATEWAYS = "gateways";

    /**
     * 公共参数
     */
    public static final String PLATFORM = "platform";
    public static final String PUBLICSCHEMA = "publicschema";
    public static final String OPERATIONS = "operations";

    /**
     * 默认配置参数
     */
    public static final String CONFIGS = "configs";
    public static final String PROPERTIES = "properties";
    public static final String PRIORITY = "priority";
    public static final String DYNAMIC = "dynamic";
    public static final String PHYSICALGROUP = "physicalgroup";
    public static final String PHYSICALGROUPS = "physicalgroups";
    /**
     * WHOLE and CHANNEL end the flow-control paths; the isWhole flag of toServiceFlowcontrolPath
     * and toScenarioFlowcontrolPath picks one of them together with the matching scheme.
     */
    public static final String WHOLE = "whole";
    /**
     * Leaf of toSystemProviderPhysicalChlFlowctlPath, next to PHYSICALGROUPS for the provider
     * physical-group path.
     */
    public static final String PHYSICALGROUPSCHL = "physicalgroupschl";
    public static final String CHANNEL = "channel";
    /**
     * CHANNELS ends the provider channel flow-control path, while the singular CHANNEL ends the
     * service and scenario channel paths.
     */
    public static final String CHANNELS = "channels";

    public static final String CERTIFICATE = "certificate";

    /**
     * 服务参数
     */
    public static final String SERVICE = "service";
    public static final String SERVICES = "services";
    /**
     * Ends with a separator, so concat adds none after it: concat(SERVICE_PREFIX, "s", "1") gives
     * /agree/services/s/1.
     */
    public static final String SERVICE_PREFIX = "/" + DEFAULT_ROOT + "/" + SERVICES + "/";

    public static final String SCENARIOS = "scenarios";
    public static final String SINTERFACE = "interface";

    /**
     * 关系参数
     */
    public static final String RELATION = "relation";
    /**
     * CRELATION ends the absolute consumer relation path taking a system code, while the scheme
     * form with no arguments ends with RELATION.
     */
    public static final String CRELATION = "crelation";

    public static final String ROUTER = "router";

    public static final String TOPIC = "topic";

    public static final String LOADBALANCE = "loadbalance";

    public static final String REQSCHEMA = "reqschema";
    public static final String RSPSCHEMA = "rspschema";
    public static final String SCHEMAS = "schemas";
    public static final String WSDL = "wsdl";

    /**
     * 断路配置
     */
    public static final String CIRCUITBREAKS = "circuitBreakers";
    /**
     * CIRCUITBREAKS keeps a capital B, so the consumer circuit path ends in circuitBreakers while
     * the provider and scenario paths end in lowercase circuitbreak.
     */
    public static final String CIRCUITBREAK = "circuitbreak";

    /**
     * 全局配置
     */
    public static final String MONITOR = "monitor";
    public static final String SLEUTH = "sleuth";
    public static final String GRAYSCALE = "grayscale";
    public static final String ORGFLOW = "orgflow";

    /**
     * 分类节点名称
     */
    public static final String CATEGORY_PROVIDERS = "/" + PROVIDERS;
    /**
     * Each value is its segment with a leading slash, e.g. /providers, ready to append to a parent
     * path.
     */
    public static final String CATEGORY_CONSUMERS = "/" + CONSUMERS;

    /**
     * 配置参数路径
     */
    public static final String CONFIG_PROPERTIES = "/" + CONFIGS + "/" + PROPERTIES;

    /**
     * 黑白名单配置节点
     */
    private static final String RELATIONS = "relations";
    /**
     * Private segments used by the blacklist, whitelist and switch builders, each of which returns
     * {scheme}://configs/relations/{leaf}.
     */
    private static final String BLACKLIST = "blacklist";
    private static final String WHITELIST = "whitelist";
    private static final String RELATIONCTRL = "relationctrl";

    /**
     * 服务提供地址
     */
    public static String toProviderRegistryPath(String systemCode) {
        // With systemCode "S1" this yields /agree/systems/S1/service/asprovider.
        return toRegistryPath(systemCode, ASPROVIDERS);
    }

    /**
     * 服务消费地址
     */
    public static String toConsumerRegistryPath(String systemCode) {
        return toRegistryPath(systemCode, ASCONSUMERS);
    }

    /**
     * 普通Service服务注册地址
     */
    public static String toRegistryPath(String systemCode, String type) {
        // Builds /agree/systems/{systemCode}/service/{type} by direct appends; a null argument is
        // written as the text "null" by StringBuilder.
        StringBuilder sb = new StringBuilder(64);
        sb.append(PATH_SEPARATOR);
        sb.append(DEFAULT_ROOT);
        sb.append(PATH_SEPARATOR);
        sb.append(DEFAULT_SYSTEM);
        sb.append(PATH_SEPARATOR);
        sb.append(systemCode);
        sb.append(PATH_SEPARATOR);
        sb.append(SERVICE);
        sb.append(PATH_SEPARATOR);
        sb.append(type);
        return sb.toString();
    }

    /**
     * 生成服务消费地址
     */
    public static String toConsumerRegistryPath(String servicecode, String version) {
        // Produces /agree/services/{servicecode}/{version}, the same text toServiceBase gives for
        // arguments that carry no trailing slash.
        StringBuilder sb = new StringBuilder(64);
        sb.append(PATH_SEPARATOR);
        sb.append(DEFAULT_ROOT);
        sb.append(PATH_SEPARATOR);
        sb.append(SERVICES);
        sb.append(PATH_SEPARATOR);
        sb.append(servicecode);
        sb.append(PATH_SEPARATOR);
        sb.append(version);
        return sb.toString();
    }

    /**
     * Service下的Scenario地址
     */
    public static String toServiceScenarios(String service, String version, String scenarios, String scenariosVersion) {
        // Puts the scenarios and scenariosVersion arguments right after the service base, so
        // ("svc","1","sc","2") gives /agree/services/svc/1/sc/2, whereas toScenarioBase inserts a
        // literal scenarios segment before the scenario code.
        StringBuilder sb = new StringBuilder(128);
        sb.append(toConsumerRegistryPath(service, version));
        sb.append(PATH_SEPARATOR);
        sb.append(scenarios);
        sb.append(PATH_SEPARATOR);
        sb.append(scenariosVersion);
        return sb.toString();
    }

    /**
     * 指定路径下某个节点地址
     */
    public static String toData(String data) {
        // toData("node") returns /node.
        return PATH_SEPARATOR + data;
    }

    /**
     * 服务下消费端的全局配置地址
     * consumer://consumers
     */
    public static String toServiceConsumersPath() {
        return concat(Category.consumer, PROTOCOL_SEPARATOR, CONSUMERS);
    }

    /**
     * Service属性地址
     */
    public static String toServicePropertiesPath() {
        return concat(Category.servicecode, PROTOCOL_SEPARATOR, CONFIGS, PROPERTIES);
    }

    /**
     * Service下的流控信息
     */
    public static String toServiceFlowcontrolPath(boolean isWhole) {
        return concat(isWhole ? Category.serviceflowcontrol : Category.servicechflowcontrol,
            PROTOCOL_SEPARATOR, CONFIGS, FLOWCONTROL, isWhole ? WHOLE : CHANNEL);
    }

    /**
     * <p>
     * 系统监控信息
     * </p>
     */
    public static String toServiceMonitor() {
        return concat(Category.systemmonitor, PROTOCOL_SEPARATOR, MONITOR);
    }

    /**
     * 服务场景属性地址
     */
    public static String toScenarioPropertiesPath() {
        return concat(Category.scenarioscode, PROTOCOL_SEPARATOR, PROPERTIES);
    }

    /**
     * 服务场景属性地址
     * /agree/services/{service}/{version}/scenarios/{scenarios}/{version}/properties
     */
    public static String toScenarioPropertiesPath(String service, String serviceVersion, String scenario, String scenariaVersion) {
        // For ("s","1","sc","2") this gives /agree/services/s/1/scenarios/sc/2/properties; the
        // trailing slash of SERVICE_PREFIX stops concat from doubling it.
        return concat(SERVICE_PREFIX, service, serviceVersion, SCENARIOS, scenario, scenariaVersion, PROPERTIES);
    }

    /**
     * <p>
     * 场景监控信息
     * </p>
     */
    public static String toScenarioMonitorPath() {
        return concat(MONITOR, PROTOCOL_SEPARATOR, MONITOR);
    }

    /**
     * 场景关系列表
     */
    public static String toScenarioRelationPath() {
        return concat(RELATION, PROTOCOL_SEPARATOR, RELATION);
    }

    /**
     * 场景路由列表
     */
    public static String toScenarioRouterPath() {
        return concat(Category.rulecode, PROTOCOL_SEPARATOR, ROUTER);
    }

    /**
     * 负载均衡
     */
    public static String toSystemLoadbalancePath(){
        return concat(LOADBALANCE, PROTOCOL_SEPARATOR, SERVICE, ASCONSUMERS, LOADBALANCE);
    }

    /**
     * 场景断路配置
     */
    public static String toScenarioCircuitBreakPath() {
        return concat(Category.circuit, PROTOCOL_SEPARATOR, CIRCUITBREAK);
    }

    /**
     * 断路配置
     */
    public static String toSystemCircuitBreakPath() {
        return concat(Category.systemcircuitbreak, PROTOCOL_SEPARATOR, SERVICE, ASPROVIDERS, CIRCUITBREAK);
    }

    /**
     * 场景下的流控信息
     */
    public static String toScenarioFlowcontrolPath(boolean isWhole) {
        return concat(isWhole ? Category.scenariosflowcontrol : Category.scenarioschflowcontrol,
            PROTOCOL_SEPARATOR, FLOWCONTROL, isWhole ? WHOLE : CHANNEL);
    }

    /**
     * 系统属性地址
     */
    public static String toSystemPropertiesPath() {
        return concat(Category.systemcode, PROTOCOL_SEPARATOR, PROPERTIES);
    }

    /**
     * 服务系统调用优先级列表
     */
    public static String toSystemPriorityPath() {
        return concat(PRIORITY, PROTOCOL_SEPARATOR, SERVICE, PRIORITY);
    }

    /**
     * 服务接口提供者列表
     */
    public static String toSystemProvidersPath() {
        return concat(Category.provider, PROTOCOL_SEPARATOR, SERVICE, ASPROVIDERS, PROVIDERS);
    }

    /**
     * Absolute form of the providers node:
     * /agree/systems/{systemcode}/service/asprovider/providers, which is toProviderRegistryPath
     * plus a providers segment.
     */
    public static String toSystemProvidersPath(String systemcode) {
        return concat(SYSTEM_PREFIX, systemcode, SERVICE, ASPROVIDERS, PROVIDERS);
    }

    /**
     * 服务物理组流控
     */
    public static String toSystemProviderPhysicalFlowctlPath() {
        return concat(Category.physicalgroupflowcontrol, PROTOCOL_SEPARATOR, SERVICE, ASPROVIDERS, FLOWCONTROL, PHYSICALGROUPS);
    }

    /**
     * 服务物理组渠道流控
     */
    public static String toSystemProviderPhysicalChlFlowctlPath() {
        return concat(Category.physicalgroupchlflowcontrol, PROTOCOL_SEPARATOR, SERVICE, ASPROVIDERS, FLOWCONTROL, PHYSICALGROUPSCHL);
    }

    /**
     * 服务接口流控
     */
    public static String toSystemProviderWholeFlowctlPath() {
        return concat(Category.providerflowcontrol, PROTOCOL_SEPARATOR, SERVICE, ASPROVIDERS, FLOWCONTROL, WHOLE);
    }

    /**
     * 服务接口渠道流控
     */
    public static String toSystemProviderChannelsFlowctlPath() {
        return concat(Category.channelflowcontrol, PROTOCOL_SEPARATOR, SERVICE, ASPROVIDERS, FLOWCONTROL, CHANNELS);
    }

    /**
     * 服务调用允许消费者列表
     */
    public static String toSystemConsumersPath() {
        return concat(Category.consumer, PROTOCOL_SEPARATOR, SERVICE, ASCONSUMERS, CONSUMERS);
    }

    /**
     * 服务消费者间相互关系列表
     */
    public static String toSystemConsumerRelationPath() {
        return concat(Category.crelation, PROTOCOL_SEPARATOR, SERVICE, ASCONSUMERS, RELATION);
    }

    /**
     * Absolute counterpart, /agree/systems/{systemcode}/service/asconsumer/crelation, whose leaf
     * is crelation rather than relation.
     */
    public static String toSystemConsumerRelationPath(String systemcode) {
        return concat(SYSTEM_PREFIX, systemcode, SERVICE, ASCONSUMERS, CRELATION);
    }

    /**
     * 服务消费者断路配置
     */
    public static String toSystemConsumerCircuitPath() {
        return concat(Category.circuitbreak, PROTOCOL_SEPARATOR, SERVICE, ASCONSUMERS, CIRCUITBREAKS);
    }

    /**
     * 服务消费者物理组流控
     */
    public static String toSystemConsumerPhysicalFlowctlPath() {
        // Shares the physicalgroupflowcontrol scheme with the provider physical-group path, so
        // only the rest tells them apart: service/asconsumer/physicalgroup/flowcontrol, with the
        // group segment before flowcontrol.
        return concat(Category.physicalgroupflowcontrol, PROTOCOL_SEPARATOR, SERVICE, ASCONSUMERS, PHYSICALGROUP, FLOWCONTROL);
    }

    /**
     * 服务消费者流控
     */
    public static String toSystemConsumerFlowctlPath() {
        return concat(Category.consumerflowcontrol, PROTOCOL_SEPARATOR, SERVICE, ASCONSUMERS, FLOWCONTROL);
    }

    /**
     * 服务提供者动态（虚拟）服务地址列表
     */
    public static String toSystemProviderDynamicServicePath() {
        return concat(Category.dynamicservice, PROTOCOL_SEPARATOR, SERVICE, ASPROVIDERS, DYNAMIC);
    }

    /**
     * 系统监控信息
     */
    public static String toSystemMonitor() {
        return concat(Category.systemmonitor, PROTOCOL_SEPARATOR, MONITOR);
    }

    /**
     * 全局监控信息
     */
    public static String toGlobalMonitorPath() {
        return concat(Category.globemonitor, PROTOCOL_SEPARATOR, MONITOR);
    }

    /**
     * 全局链路追踪配置
     * sleuth://configs/sleuth
     */
    public static String toGlobalSleuthPath() {
        return concat(Category.sleuth, PROTOCOL_SEPARATOR, CONFIGS, SLEUTH);
    }

    /**
     * <p>
     * 全局灰度配置
     * </p>
     * 
     * <pre>
     * grayscale://configs/grayscale
     * </pre>
     */
    public static String toGlobalGrayScale() {
        return concat(Category.grayscale, PROTOCOL_SEPARATOR, CONFIGS, GRAYSCALE);
    }

    /**
     * <p>
     * 全局多员工渠道配置
     * </p>
     * 
     * <pre>
     * orgflow://configs/orgflow
     * </pre>
     */
    public static String toGlobalOrgFlow() {
        return concat(Category.orgflow, PROTOCOL_SEPARATOR, CONFIGS, ORGFLOW);
    }

    /**
     * 服务黑名单配置
     * blacklist://configs/relations/blacklist
     */
    public static String toServiceBlackListPath() {
        return concat(Category.blacklist, PROTOCOL_SEPARATOR, CONFIGS, RELATIONS, BLACKLIST);
    }

    /**
     * 服务白名单配置
     * whitelist://configs/relations/whitelist
     */
    public static String toServiceWhiteListPath() {
        return concat(Category.whitelist, PROTOCOL_SEPARATOR, CONFIGS, RELATIONS, WHITELIST);
    }

    /**
     * 服务黑白名单开关控制配置项
     * relations://configs/relations/relationctrl
     */
    public static String toServiceListSwitchPath() {
        // The scheme comes from Category.switchs, whose text is relations, not switchs.
        return concat(Category.switchs, PROTOCOL_SEPARATOR, CONFIGS, RELATIONS, RELATIONCTRL);
    }

    /**
     * 根据分隔符进行拼接
     */
    private static String concat(String... paths) {
        StringBuilder sb = new StringBuilder(128);
        // prev stays null for the first part, so no leading separator is written; callers that
        // need a leading slash pass PATH_SEPARATOR as the first part.
        String prev = null;
        for (String p : paths) {
            if (prev != null && !prev.endsWith(PATH_SEPARATOR) && !PROTOCOL_SEPARATOR.equals(p)) {
                sb.append(PATH_SEPARATOR);
            }
            // prev holds the raw previous part, not the built text; a null part is appended as
            // "null" and resets prev, so the part after it gets no separator.
            prev = p;
            sb.append(p);
        }
        return sb.toString();
    }

    /**
     * /agree/global
     */
    public static String toGlobalBase() {
        // The leading PATH_SEPARATOR part ends with a slash, so the result is /agree/global
        // without a doubled separator.
        return concat(PATH_SEPARATOR, DEFAULT_ROOT, DEFAULT_GLOBAL);
    }

    /**
     * /agree/systems/{systemcode}
     */
    public static String toSystemBase(String systemCode) {
        // For "S1" this gives /agree/systems/S1, the prefix that toRegistryPath extends with
        // /service/{type}.
        return concat(PATH_SEPARATOR, DEFAULT_ROOT, DEFAULT_SYSTEM, systemCode);
    }

    /**
     * /agree/services/{service}/{serviceversion}
     */
    public static String toServiceBase(String service, String version) {
        return concat(PATH_SEPARATOR, DEFAULT_ROOT, SERVICES, service, version);
    }

    /**
     * /agree/services/{service}/{serviceversion}/scenarios/{scenarioscode}/{scenariosversion}
     */
    public static String toScenarioBase(String service, String version, String scenario, String scenarioVersion) {
        // For ("s","1","sc","2") this gives /agree/services/s/1/scenarios/sc/2, the four-argument
        // toScenarioPropertiesPath result minus its properties leaf.
        return concat(PATH_SEPARATOR, DEFAULT_ROOT, SERVICES, service, version, SCENARIOS, scenario, scenarioVersion);
    }

}
