/*
 * Registers each URI as its own Eureka client. doRegister builds an ESBEurekaDiscovery pointed at
 * the registry's service URL list, starts it and records it by URI, and doUnregister removes and
 * destroys it. The URL list combines the registry URI's primary address and port with any
 * comma-separated backup addresses.
 */
package cn.com.drabevia.asdk.registry.eureka_g;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.RegistryException;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.core.registry.health.HealthIndicator;
import cn.com.drabevia.asdk.registry.AbstractDiscovery;
import cn.com.drabevia.asdk.registry.AbstractRegistry;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ESBEurekaRegistry extends AbstractRegistry {
    private static final Logger logger = LoggerFactory.getLogger(ESBEurekaRegistry.class);

    /**
     * Holds one running discovery per registered URI; registering the same URI again replaces the
     * earlier entry and destroys it.
     */
    private final ConcurrentMap<URI, ESBEurekaDiscovery> discoveries = new ConcurrentHashMap<>();

    public ESBEurekaRegistry(URI uri) {
        super(uri);
    }

    @Override
    protected AbstractDiscovery doRegister(URI uri, HealthIndicator healthIndicator) throws RegistryException {
        ESBEurekaDiscovery discovery = new ESBEurekaDiscovery(getRegistryUrl(), uri, healthIndicator);
        try {
            discovery.start();
            // The discovery is started before it is stored, so one that failed to start never
            // enters the map.
            ESBEurekaDiscovery oldDiscovery = discoveries.put(uri, discovery);
            try {
                if (oldDiscovery != null) {
                    // A failure to destroy the replaced discovery is only logged, so the new
                    // registration still succeeds.
                    oldDiscovery.destroy();
                }
            } catch (LifecycleException e) {
                if (logger.isErrorEnabled()) {
                    logger.error("Failed to destory the old eureka discovery[URI={}], caused by {}", uri.toString(), e);
                }
            }
            return discovery;
        } catch (LifecycleException e) {
            // When start fails, the half-built discovery is torn down and the original start
            // failure is reported as a RegistryException.
            try {
                discovery.destroy();
            } catch (LifecycleException e1) {
                logger.error("Failed to start eureka registry client", e1);
            }
            throw new RegistryException(e.getMessage(), e);
        }
    }

    private String getRegistryUrl() {
        URI registerUri = uri();
        StringBuilder builder = new StringBuilder();
        builder.append("http://");
        builder.append(registerUri.getRegistryAddress());
        builder.append(":");
        builder.append(registerUri.getRegistryPort());
        builder.append("/eureka");
        builder.append("/");
        String otherUris = registerUri.getRegistryBackAddress();
        if (StringUtils.isNotBlank(otherUris)) {
            String[] otherUriSplits = otherUris.split(",");
            if (otherUriSplits != null && otherUriSplits.length > 0) {
                for (String otherUriSplit : otherUriSplits) {
                    wrapRegistryUrl(builder, otherUriSplit);
                }
            }
        }
        return builder.toString();
    }

    /**
     * Appends one backup entry with a leading comma. Only the first two colon-separated parts are
     * used, and an entry without a colon adds nothing.
     */
    private void wrapRegistryUrl(StringBuilder builder, String uri) {
        String[] splits = uri.split(":");
        if (splits != null && splits.length >= 2) {
            builder.append(",http://");
            builder.append(splits[0]);
            builder.append(":");
            builder.append(splits[1]);
            builder.append("/eureka");
            builder.append("/");
        }
    }

    @Override
    protected void doUnregister(URI uri) throws RegistryException {
        try {
            // Unregistering an unknown URI does nothing. If destroy fails, the entry has already
            // been removed before the error is rethrown.
            ESBEurekaDiscovery discovery = discoveries.remove(uri);
            if (discovery != null) {
                discovery.destroy();
            }
        } catch (LifecycleException e) {
            throw new RegistryException(e.getMessage(), e);
        }
    }
}
