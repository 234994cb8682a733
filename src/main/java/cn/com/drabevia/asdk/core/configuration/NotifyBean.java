/*
 * Carries one configuration change notification: a category, the affected URIs, and an identity.
 * The identity is either a system code, or a service code and version with an optional scenario
 * code and version. toString gives the key path of that identity, and identify adds the category
 * as a prefix. Both check the system code first, then the service code, and otherwise fall back to
 * a global key. copyObject returns a new bean with the same identity and an empty URI list, which
 * a caller can then fill.
 */
package cn.com.drabevia.asdk.core.configuration;

import cn.com.drabevia.asdk.common.util.CollectionsUtils;
import cn.com.drabevia.asdk.common.util.StringUtils;

import java.util.List;

public class NotifyBean {
    private String category;
    private String servicecode;
    private String serviceVersion;
    private String scenarioscode;
    private String scenariosversion;
    private List<String> uris;
    private String systemCode;
    private String origin;

    /**
     * Service-plus-scenario form; systemCode stays null, so toString and identify take the service
     * branch.
     */
    public NotifyBean(String category, String servicecode, String serviceVersion,
            String scenarioscode, String scenariosversion, List<String> uris) {
        this.category = category;
        this.servicecode = servicecode;
        this.serviceVersion = serviceVersion;
        this.scenarioscode = scenarioscode;
        this.scenariosversion = scenariosversion;
        this.uris = uris;
    }

    /**
     * System form; when the system code is non-blank, toString and identify give just that code.
     */
    public NotifyBean(String category, String systemCode, List<String> uris) {
        this.category = category;
        this.systemCode = systemCode;
        this.uris = uris;
    }

    public NotifyBean(String category, String servicecode, String serviceVersion,
            List<String> uris) {
        this.category = category;
        this.servicecode = servicecode;
        this.serviceVersion = serviceVersion;
        this.uris = uris;
    }

    /**
     * Used only by copyObject, which leaves every field null until it copies it.
     */
    private NotifyBean() {
    }

    public String getCategory() {
        return category;
    }

    public String getServicecode() {
        return servicecode;
    }

    public String getServiceVersion() {
        return serviceVersion;
    }

    public String getScenarioscode() {
        return scenarioscode;
    }

    public String getScenariosversion() {
        return scenariosversion;
    }

    public String getSystemCode() {
        return systemCode;
    }

    public List<String> getUris() {
        return uris;
    }

    public void setUris(List<String> uris) {
        this.uris = uris;
    }

    /**
     * Category and origin are not copied and stay null, and uris gets a fresh empty list instead
     * of sharing this bean's list.
     */
    public NotifyBean copyObject() {
        NotifyBean bean = new NotifyBean();
        bean.scenarioscode = this.scenarioscode;
        bean.scenariosversion = this.scenariosversion;
        bean.servicecode = this.servicecode;
        bean.serviceVersion = this.serviceVersion;
        bean.systemCode = this.systemCode;
        bean.uris = CollectionsUtils.createEmptyArrayList();
        return bean;
    }

    /**
     * 返回diamond数据结构
     * 
     * @return
     */
    @Override
    public String toString() {
        // For example, with systemCode blank, servicecode "S", serviceVersion "1.0", scenarioscode
        // "C" and scenariosversion "2.0", the result is "S/1.0/C/2.0"; without the scenario code
        // it is "S/1.0".
        StringBuilder builder = new StringBuilder();
        if (StringUtils.isNotBlank(systemCode)) {
            builder.append(systemCode);
            return builder.toString();
        } else if (StringUtils.isNotBlank(servicecode)) {
            builder.append(servicecode);
            builder.append("/");
            builder.append(serviceVersion);

            // The scenario pair is appended only when the scenario code is non-blank.
            if (!StringUtils.isBlank(scenarioscode)) {
                builder.append("/");
                builder.append(scenarioscode);
                builder.append("/");
                builder.append(scenariosversion);
            }

            return builder.toString();
        }
        // With neither code set, the key is "/global" with a leading slash, unlike identify.
        builder.append("/global");
        return builder.toString();
    }

    /**
     * 返回类型+diamond结构
     * 
     * @return
     */
    public String identify() {
        StringBuilder builder = new StringBuilder();
        builder.append(category).append("://");
        if (StringUtils.isNotBlank(systemCode)) {
            builder.append(systemCode);
            return builder.toString();
        } else if (StringUtils.isNotBlank(servicecode)) {
            builder.append(servicecode);
            builder.append("/");
            builder.append(serviceVersion);

            if (!StringUtils.isBlank(scenarioscode)) {
                builder.append("/");
                builder.append(scenarioscode);
                builder.append("/");
                builder.append(scenariosversion);
            }

            return builder.toString();
        }
        builder.append("global");
        return builder.toString();
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    /**
     * 判断是否是系统
     * 
     * @return
     */
    public boolean isSystem()
    {
        // Matches the first branch of toString and identify, which wins over any service code.
        return !StringUtils.isBlank(systemCode);
    }
}
