/*
 * Carries one provider-change notification: a scenario identifier, a service name, and a map from
 * the Consul client's ServiceHealthKey to ServiceHealth entries. Each setter returns the same
 * event, so an event can be built in one chained expression.
 */
package cn.com.drabevia.asdk.registry.consul.model;

import com.orbitz.consul.cache.ServiceHealthKey;
import com.orbitz.consul.model.health.ServiceHealth;

import java.util.Map;

public class ProviderChangeEvent {
    private String                          scenarioIdentify;
    private String                          serviceName;
    private Map<ServiceHealthKey, ServiceHealth> currentHealthProviders;

    public String getScenarioIdentify() {
        return scenarioIdentify;
    }

    public ProviderChangeEvent setScenarioIdentify(String scenarioIdentify) {
        this.scenarioIdentify = scenarioIdentify;
        return this;
    }

    public Map<ServiceHealthKey, ServiceHealth> getCurrentHealthProviders() {
        return currentHealthProviders;
    }

    public String getServiceName() {
        return serviceName;
    }

    public ProviderChangeEvent setCurrentHealthProviders(Map<ServiceHealthKey, ServiceHealth> currentHealthProviders) {
        // Keeps the caller's map reference rather than a copy, so later changes to that map show
        // through getCurrentHealthProviders.
        this.currentHealthProviders = currentHealthProviders;
        return this;
    }

    public ProviderChangeEvent setServiceName(String serviceName) {
        this.serviceName = serviceName;
        return this;
    }
}
