/*
 * Joins a required Registry and an optional ConfigurationCenter behind one Combination, created
 * through Builder. Configuration operations first check that the center is set and reports itself
 * available. If it is not, subscribe by URI and watchOnetime do nothing, path subscriptions and
 * both unsubscribes throw ConfigurationException, and the connection, URI and center getters
 * return null. Register and unregister act on the registry first and then, for a
 * CommonConfigurationCenter, mirror the change into the center.
 */
package cn.com.drabevia.asdk.remoting;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.ConfigurationException;
import cn.com.drabevia.asdk.common.exception.RegistryException;
import cn.com.drabevia.asdk.configuration.CommonConfigurationCenter;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.configuration.ChildListener;
import cn.com.drabevia.asdk.core.configuration.ConfigurationCenter;
import cn.com.drabevia.asdk.core.configuration.Interest;
import cn.com.drabevia.asdk.core.configuration.NotifyListener;
import cn.com.drabevia.asdk.core.configuration.StructureStateListener;
import cn.com.drabevia.asdk.core.registry.DiscoveryClient;
import cn.com.drabevia.asdk.core.registry.Registry;
import cn.com.drabevia.asdk.core.registry.health.HealthIndicator;
import cn.com.drabevia.asdk.core.remoting.Combination;

import java.io.IOException;
import java.util.List;

public class PluggableCombination<T extends Interest, V> implements Combination<T, V> {

    private ConfigurationCenter<T, V> configurationCenter;

    private Registry registry;



    /**
     * Private, so instances come only from Builder.build, which guarantees a non-null registry.
     */
    private PluggableCombination(Builder<T, V> builder) {
        this.configurationCenter = builder.configurationCenter;
        this.registry = builder.registry;
    }

    /**
     * Each call returns a new builder; only the registry must be supplied, and the configuration
     * center may stay unset.
     */
    public static <T extends Interest, V> Builder<T, V> builder() {
        return new Builder();
    }

    public static class Builder<T extends Interest, V> {

        private ConfigurationCenter<T, V> configurationCenter;
        private Registry registry;

        private Builder() {}

        public Builder<T, V> configuration(ConfigurationCenter<T, V> configcenter) {
            this.configurationCenter = configcenter;
            return this;
        }

        public Builder<T, V> registry(Registry registry) {
            this.registry = registry;
            return this;
        }

        public PluggableCombination<T, V> build() {
            // The registry is required because close, register, unregister and getRegistry use it
            // without a null check.
            if (registry == null) {
                throw new IllegalArgumentException("registry can not be null");
            }
            return new PluggableCombination<T, V>(this);
        }
    }

    @Override
    public void subscribe(URI uri, NotifyListener<T> listener) throws ConfigurationException {
        if (isConfigurationEnable()) {
            this.configurationCenter.subscribe(uri, listener);
        }
    }

    /**
     * A center that is set but reports itself unavailable is treated the same as having none.
     */
    private boolean isConfigurationEnable() {
        return (configurationCenter != null && configurationCenter.isAvailable());
    }

    @Override
    public List<String> subscribe(String path, ChildListener listener, long maxWaitTime)
            throws ConfigurationException {
        if (isConfigurationEnable()) {
            return configurationCenter.subscribe(path, listener, maxWaitTime);
        }
        throw new ConfigurationException("configuration is not available");
    }

    @Override
    public void unsubscribe(String path, ChildListener listener) throws ConfigurationException {
        if (isConfigurationEnable()) {
            this.configurationCenter.unsubscribe(path, listener);
            return;
        }
        throw new ConfigurationException("configuration is not available");
    }

    @Override
    public void unsubscribe(URI uri, NotifyListener<T> listener) throws ConfigurationException {
        if (isConfigurationEnable()) {
            this.configurationCenter.unsubscribe(uri, listener);
            return;
        }
        throw new ConfigurationException("configuration is not available");
    }

    @Override
    public void watchOnetime(URI uri, T interest, StructureStateListener listener) {
        if (isConfigurationEnable()) {
            this.configurationCenter.watchOnetime(uri, interest, listener);
        }
    }

    @Override
    public void close() throws IOException {
        // The center is closed first, whenever it is set. The registry is closed in every
        // case.
        try {
            if (this.configurationCenter != null) {
                this.configurationCenter.close();
            }
        } finally {
            this.registry.close();
        }
    }

    @Override
    public boolean isAvailable() {
        // Returns true whenever the center is absent or unavailable; the registry's state is not
        // consulted.
        if (isConfigurationEnable()) {
            return this.configurationCenter.isAvailable();
        }
        return true;
    }

    @Override
    public V getConnection() {
        if (isConfigurationEnable()) {
            return this.configurationCenter.getConnection();
        }
        return null;
    }

    @Override
    public URI getURI() {
        if (isConfigurationEnable()) {
            return this.configurationCenter.getURI();
        }
        return null;
    }

    @Override
    public DiscoveryClient register(URI uri, HealthIndicator healthIndicator)
            throws RegistryException {
        // The registry registration is done first; if mirroring into the center fails, that
        // registration stays in place and the error comes out as a RegistryException.
        DiscoveryClient discoveryClient = this.registry.register(uri, healthIndicator);
        // 在此做可订阅的ATF内部注册服务数据到可订阅数据中心
        if (isConfigurationEnable()
                && this.configurationCenter instanceof CommonConfigurationCenter) {
            try {
                ((CommonConfigurationCenter) this.configurationCenter).ServiceRegistered(uri);
            } catch (ConfigurationException e) {
                throw new RegistryException(e);
            }
        }
        return discoveryClient;
    }

    @Override
    public void unregister(URI uri) throws RegistryException {
        // As in register, the registry is updated before the center, and a center failure is
        // wrapped in RegistryException.
        this.registry.unregister(uri);
        if (isConfigurationEnable()
                && this.configurationCenter instanceof CommonConfigurationCenter) {
            try {
                ((CommonConfigurationCenter) this.configurationCenter).ServiceUnregistered(uri);
            } catch (ConfigurationException e) {
                throw new RegistryException(e);
            }
        }
    }

    @Override
    public ConfigurationCenter<T, V> getConfigurationCenter() {
        if (isConfigurationEnable()) {
            return this.configurationCenter;
        }
        return null;
    }

    @Override
    public Registry getRegistry() {
        return this.registry;
    }

    @Override
    public IDataManager dataManager() {
        // Requires a configuration center to be set; unlike the other accessors it checks neither
        // presence nor availability.
        return this.configurationCenter.dataManager();
    }
}
