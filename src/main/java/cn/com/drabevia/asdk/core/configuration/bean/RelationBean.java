/*
 * Holds one service-to-scenario call relation: a service code and version and a scenario code and
 * version. One valueOf copies four given values as they are. The other reads them from a map,
 * requiring the service and scenario codes and defaulting blank versions to "1.0.0". toString
 * joins the four with slashes in that order.
 */
package cn.com.drabevia.asdk.core.configuration.bean;

import cn.com.drabevia.asdk.common.util.StringUtils;

import java.util.Map;

/**
 * PA+服务调用关联关系
 */
public class RelationBean {
    /**
     * 服务名
     */
    private String servicecode;

    /**
     * 服务版本号
     */
    private String serviceversion;

    /**
     * 场景名
     */
    private String scenarioscode;

    /**
     * 场景版本号
     */
    private String scenariosversion;

    public String getServicecode() {
        return servicecode;
    }

    public void setServicecode(String servicecode) {
        this.servicecode = servicecode;
    }

    public String getServiceversion() {
        return serviceversion;
    }

    public void setServiceversion(String serviceversion) {
        this.serviceversion = serviceversion;
    }

    public String getScenarioscode() {
        return scenarioscode;
    }

    public void setScenarioscode(String scenarioscode) {
        this.scenarioscode = scenarioscode;
    }

    public String getScenariosversion() {
        return scenariosversion;
    }

    public void setScenariosversion(String scenariosversion) {
        this.scenariosversion = scenariosversion;
    }

    /**
     * Applies no checks or defaults: nulls pass straight through and later print as "null" in
     * toString.
     */
    public static RelationBean valueOf(String servicecode, String serviceversion, String scenarioscode, String scenariosversion) {
        RelationBean bean = new RelationBean();
        bean.setServicecode(servicecode);
        bean.setServiceversion(serviceversion);
        bean.setScenarioscode(scenarioscode);
        bean.setScenariosversion(scenariosversion);
        return bean;
    }

    /**
     * Returns null when servicecode or scenarioscode is blank, and a null map makes the first get
     * throw. Example: {servicecode=svcA, scenarioscode=sc1} gives both versions as 1.0.0 and
     * toString svcA/1.0.0/sc1/1.0.0.
     */
    public static RelationBean valueOf(Map<String, String> map) {

        String servicecode = map.get("servicecode");
        String scenarioscode = map.get("scenarioscode");
        if (StringUtils.isBlank(servicecode) || StringUtils.isBlank(scenarioscode)) {
            return null;
        }

        String serviceversion = map.get("serviceversion");
        if (StringUtils.isBlank(serviceversion)) {
            serviceversion = "1.0.0";
        }

        String scenariosversion = map.get("scenariosversion");
        if (StringUtils.isBlank(scenariosversion)) {
            scenariosversion = "1.0.0";
        }
        RelationBean bean = new RelationBean();
        bean.setServicecode(servicecode);
        bean.setServiceversion(serviceversion);
        bean.setScenarioscode(scenarioscode);
        bean.setScenariosversion(scenariosversion);
        return bean;
    }

    @Override
    public String toString() {
        // The 32 is only an initial capacity; longer results grow the buffer.
        StringBuilder builder = new StringBuilder(32);
        builder.append(servicecode);
        builder.append("/");
        builder.append(serviceversion);
        builder.append("/");
        builder.append(scenarioscode);
        builder.append("/");
        builder.append(scenariosversion);
        return builder.toString();
    }
}
