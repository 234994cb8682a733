/*
 * Holds one ProxyDiscovery per registered service URI in a concurrent map and builds each one from
 * the service URI and this registry's own URI. Registering creates and starts the discovery, and
 * unregistering removes and destroys it. Lifecycle failures on these paths come out as
 * RegistryException, except a failed destroy of a replaced discovery, which is only logged.
 */
package cn.com.drabevia.asdk.registry.proxy;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.RegistryException;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;
import cn.com.drabevia.asdk.core.registry.DiscoveryClient;
import cn.com.drabevia.asdk.core.registry.health.HealthIndicator;
import cn.com.drabevia.asdk.registry.AbstractDiscovery;
import cn.com.drabevia.asdk.registry.AbstractRegistry;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ProxyRegistry extends AbstractRegistry {

    private static final Logger logger = LoggerFactory.getLogger(ProxyRegistry.class);
    
    /**
     * Keyed by service URI, so registering an equal URI a second time replaces the first
     * discovery.
     */
    private final ConcurrentMap<URI, ProxyDiscovery> discoveries;
    
    public ProxyRegistry(URI uri) {
        super(uri);
        this.discoveries = new ConcurrentHashMap<URI, ProxyDiscovery>();
    }
    
    /**
     * The discovery is started before it is stored. If the URI is already mapped, put
     * replaces the existing entry; that existing discovery is destroyed, and the new one is returned.
     */
    @Override
    protected AbstractDiscovery doRegister(URI uri, HealthIndicator healthIndicator) throws RegistryException {
        ProxyDiscovery discovery = null;
        try {
            // uri() supplies the registry's own address, which the discovery turns into the proxy
            // registry URL list.
            discovery = new ProxyDiscovery(uri, uri(), healthIndicator);
            discovery.start();
            ProxyDiscovery oldDiscovery = discoveries.put(uri, discovery);
            try {
                if (oldDiscovery != null) {
                    // A failure here is only logged, and the new discovery stays registered and is
                    // returned.
                    oldDiscovery.destroy();
                }
            } catch (LifecycleException e) {
                if (logger.isErrorEnabled()) {
                    logger.error("Failed to destory the old eureka discovery[URI={}], caused by {}", uri.toString(), e);
                }
            }
            return discovery;
        } catch (LifecycleException e) {
            // A discovery that fails to start was never put into the map, so it is destroyed here.
            // If the constructor itself threw, discovery is still null and nothing is destroyed.
            try {
                if (discovery != null) {
                    discovery.destroy();
                }
            } catch (LifecycleException e1) {
                logger.error("Failed to start eureka registry client", e1);
            }
            throw new RegistryException(e.getMessage(), e);
        }
    }

    @Override
    protected void doUnregister(URI uri) throws RegistryException {
        // An unknown URI is a no-op. The entry is removed from the map before destroy.
        DiscoveryClient client = discoveries.remove(uri);
        try {
            if (client != null) {
                client.destroy();
            }
        } catch (LifecycleException e) {
            throw new RegistryException(e.getMessage(), e);
        }
    }
}
