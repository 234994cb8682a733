/*
 * A closeable registry that registers a URI with a health indicator, returning a DiscoveryClient,
 * and unregisters a URI.
 */
package cn.com.drabevia.asdk.core.registry;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.RegistryException;
import cn.com.drabevia.asdk.core.registry.health.HealthIndicator;

import java.io.Closeable;

/**
 * Registry.
 */
public interface Registry extends Closeable {
    DiscoveryClient register(final URI uri, final HealthIndicator healthIndicator) throws RegistryException;

    public void unregister(URI uri) throws RegistryException;
}
