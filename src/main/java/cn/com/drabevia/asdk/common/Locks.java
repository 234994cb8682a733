/*
 * Builds lock node paths under /LOCKS/ for four scopes: global, per system, per service version
 * and per scenario version. Each forLock overload looks up a category in its scope's fixed,
 * unmodifiable map and appends the mapped suffix to the scope prefix and the given codes. A blank
 * or unknown category returns null. Categories that map to the same suffix within a scope share
 * one lock path.
 */
package cn.com.drabevia.asdk.common;

import cn.com.drabevia.asdk.common.util.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Inside this class the name System refers to the "/LOCKS/systems/" string and shadows
 * java.lang.System, so any use of the JDK class here must be fully qualified.
 */
public class Locks {

    /**
     * /LOCKS/
     */
    private static final String Root = "/LOCKS/";
    //--------------------------------3级-------------------------------------------------------
    /**
     * /LOCKS/systems/
     */
    private static final String System = Root + "systems/";
    /**
     * /LOCKS/global/
     */
    private static final String Global = Root + "global/";
    /**
     * /LOCKS/services/
     */
    private static final String Service = Root + "services/";
    /**
     * /LOCKS/services/
     */
    private static final String Scenario = Service;


    //--------------------------------2级-------------------------------------------------------
    /**
     * systemLocks
     */
    private static final Map<String, String> systemLocks;

    /**
     * globalLocks
     */
    private static final Map<String, String> globalLocks;
    /**
     * serviceLocks
     */
    private static final Map<String, String> serviceLocks;
    /**
     * scenarioLocks
     */
    private static final Map<String, String> scenarioLocks;

    static {
        // System-level suffixes start with '/' because they come straight after the system code.
        Map<String, String> temp = new HashMap<>();
        //消费方和物理分组关系变更
        temp.put("crelation", "/service/asconsumer/relation");
        //熔断机制
        temp.put("circuitbreak", "/circuitBreaker");
        //负载均衡
        temp.put("loadbalance", "/loadbalance");
        //动态调度
        temp.put("dynamicservice", "/dynamic");
        //提供方流控
        temp.put("providerflowcontrol", "/service/asprovider/flowcontrol/whole");
        //提供方物理分组流控
        temp.put("physicalgroupflowcontrol", "/service/asprovider/flowcontrol/physicalgroups");
        //提供方物理分组通道流控
        temp.put("physicalgroupchlflowcontrol", "/service/asprovider/flowcontrol/physicalgroupschl");
        //提供方通道流控
        temp.put("channelflowcontrol", "/service/asprovider/flowcontrol/channels");
        //系统监控项
        temp.put("systemmonitor", "/systemmonitor");
        systemLocks = Collections.unmodifiableMap(temp);

        //全局Lock
        temp = new HashMap<>();
        //链路追踪
        temp.put("sleuth", "sleuth");
        //灰度
        temp.put("grayscale", "grayscale");
        //应用流控
        temp.put("orgflow", "orgflow");
        //全局监控项
        temp.put("globemonitor", "globalmonitor");
        // Global suffixes have no leading '/' because the global prefix already ends with one; the
        // key globemonitor maps to the path globalmonitor.
        globalLocks = Collections.unmodifiableMap(temp);

        //--------------------------------2级-------------------------------------------------------
        //服务级Lock
        temp = new HashMap<>();
        //服务流控
        temp.put("serviceflowcontrol", "/wholeFC");
        //服务通道流控
        temp.put("servicechflowcontrol", "/channelFC");
        //黑名单规则
        temp.put("blacklist", "/relations");
        //白名单规则
        temp.put("whitelist", "/relations");
        //消费限流关系
        temp.put("relations", "/relations");
        // blacklist, whitelist and relations all map to /relations, so they share one
        // service-level lock.
        serviceLocks = Collections.unmodifiableMap(temp);

        //场景级Lock
        temp = new HashMap<>();
        //场景关系
        temp.put("relation", "/relations");
        //场景规则
        temp.put("rulecode", "/router");
        //场景流控
        temp.put("scenariosflowcontrol", "/wholeFC");
        //场景通道流控
        temp.put("scenarioschflowcontrol", "/channelFC");
        //场景码
        temp.put("scenarioscode", "/properties");
        // Scenario and service maps both use /wholeFC and /channelFC, but scenario paths carry two
        // extra code and version levels, so the paths stay distinct.
        scenarioLocks = Collections.unmodifiableMap(temp);
    }


    /**
     * 获取全局Lock
     *
     * @param category 跟随category的服务关系
     */
    public static String forLock(String category) {
        // Example: forLock("sleuth") returns "/LOCKS/global/sleuth".
        if (StringUtils.isBlank(category)) {
            return null;
        }
        if (globalLocks.containsKey(category)) {
            return Global + globalLocks.get(category);
        }
        return null;
    }

    /**
     * 获得系统级别Lock
     *
     * @param systemCode 系统Code
     * @param category   跟随category的服务关系
     */
    public static String forLock(String systemCode, String category) {
        // Example: forLock("S1", "loadbalance") returns "/LOCKS/systems/S1/loadbalance"; only the
        // category is checked, so a null system code becomes the text "null" in the path.
        if (StringUtils.isBlank(category)) {
            return null;
        }
        if (systemLocks.containsKey(category)) {
            return System + systemCode + systemLocks.get(category);
        }
        return null;
    }


    /**
     * 获得服务级别的lock
     *
     * @param serviceCode      服务Code
     * @param serviceVersion   服务的版本
     * @param category         跟随category的服务关系
     */
    public static String forLock(String serviceCode, String serviceVersion, String category) {
        // Example: forLock("M0001", "1.0.0", "blacklist") returns
        // "/LOCKS/services/M0001/1.0.0/relations"; a scenario-only category passed here returns
        // null.
        if (StringUtils.isBlank(category)) {
            return null;
        }
        if (serviceLocks.containsKey(category)) {
            return Service + serviceCode + "/" + serviceVersion + serviceLocks.get(category);
        }
        return null;
    }


    /**
     * 获得场景级别的lock
     *
     * @param serviceCode          根对应的服务Code
     * @param serviceVersion       服务的版本
     * @param scenariosCode        场景码
     * @param scenariosVersion     场景版本
     * @param category         跟随category的服务关系
     */
    public static String forLock(String serviceCode, String serviceVersion, String scenariosCode, String scenariosVersion, String category) {

        if (StringUtils.isBlank(category)) {
            return null;
        }

        if (scenarioLocks.containsKey(category)) {
            // Scenario paths reuse the services prefix, so forLock("M0001", "1.0.0", "T0001",
            // "1.0.0", "rulecode") returns "/LOCKS/services/M0001/1.0.0/T0001/1.0.0/router",
            // beneath that service version's node.
            return Scenario + serviceCode + "/" + serviceVersion + "/" + scenariosCode + "/" + scenariosVersion + scenarioLocks.get(category);
        }
        return null;
    }
}
