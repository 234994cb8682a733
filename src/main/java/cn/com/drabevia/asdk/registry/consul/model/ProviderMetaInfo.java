/*
 * Bundles what is known about one provider: whether it is generic, its system code, service,
 * service version, scenario and scenario version, a string-to-string map of extra metadata, and
 * its address as the project's own URI type. Every setter returns the same object, so a caller can
 * fill it in one chained expression. A field that is never set reads back as null, or as false for
 * generic.
 */
package cn.com.drabevia.asdk.registry.consul.model;

import cn.com.drabevia.asdk.common.URI;

import java.util.Map;

public class ProviderMetaInfo {
    // 是否为泛型场景
    private boolean              generic;
    private String               sysCode;
    private String               service;
    private String               serviceVersion;


    private String               scenario;
    private String               scenarioVersion;


    /**
     * The setter stores the caller's map reference without copying it, so later changes to that
     * map are visible through getMetaInfo.
     */
    private Map<String, String>  metaInfo;

    /**
     * This is cn.com.drabevia.asdk.common.URI from the import, not java.net.URI.
     */
    private URI                  uri;

    public URI getUri() {
        return uri;
    }

    public ProviderMetaInfo setUri(URI uri) {
        this.uri = uri;
        return this;
    }

    public boolean isGeneric() {
        return generic;
    }

    public ProviderMetaInfo setGeneric(boolean generic) {
        this.generic = generic;
        return this;
    }

    public String getScenario() {
        return scenario;
    }

    public String getScenarioVersion() {
        return scenarioVersion;
    }

    public ProviderMetaInfo setScenario(String scenario) {
        this.scenario = scenario;
        return this;
    }

    public ProviderMetaInfo setScenarioVersion(String scenarioVersion) {
        this.scenarioVersion = scenarioVersion;
        return this;
    }

    public String getService() {
        return service;
    }

    public String getServiceVersion() {
        return serviceVersion;
    }

    public String getSysCode() {
        return sysCode;
    }

    public ProviderMetaInfo setService(String service) {
        this.service = service;
        return this;
    }

    public ProviderMetaInfo setServiceVersion(String serviceVersion) {
        this.serviceVersion = serviceVersion;
        return this;
    }

    public ProviderMetaInfo setSysCode(String sysCode) {
        this.sysCode = sysCode;
        return this;
    }

    public Map<String, String> getMetaInfo() {
        return metaInfo;
    }

    public ProviderMetaInfo setMetaInfo(Map<String, String> metaInfo) {
        this.metaInfo = metaInfo;
        return this;
    }
}
