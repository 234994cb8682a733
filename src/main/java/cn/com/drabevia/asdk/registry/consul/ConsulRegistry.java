/*
 * Registers a provider URI by creating and starting a ConsulDiscovery for it, and unregisters by
 * handing the URI to that discovery.
 */
package cn.com.drabevia.asdk.registry.consul;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.RegistryException;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;
import cn.com.drabevia.asdk.core.registry.health.HealthIndicator;
import cn.com.drabevia.asdk.registry.AbstractDiscovery;
import cn.com.drabevia.asdk.registry.AbstractRegistry;

public class ConsulRegistry extends AbstractRegistry {
    /**
     * Holds only the discovery from the latest doRegister; each call replaces it.
     */
    private ConsulDiscovery discovery;
    public ConsulRegistry(URI uri) {
        super(uri);
    }

    @Override
    protected AbstractDiscovery doRegister(URI uri, HealthIndicator healthIndicator) throws RegistryException {

        discovery = new ConsulDiscovery(uri(), uri, healthIndicator);

        try {
            discovery.start();
        } catch (LifecycleException e) {
            throw new RegistryException(e);
        }
        return discovery;
    }
    @Override
    protected void doUnregister(URI uri) throws RegistryException {
        // Before any doRegister the discovery is null, and unregistering does nothing.
        if (discovery != null) {
            discovery.unregister(uri);
        }
    }
}
