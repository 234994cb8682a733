/*
 * Keeps registrations in process-wide maps rather than a remote service. Consumer URIs are grouped
 * by an identify built from service and version, and all other URIs by system code. register adds
 * a URI to its group and returns the shared local discovery client, which reads
 * PROVIDER_SYSTEM_URIS_MAP; unregister removes the URI again.
 */
package cn.com.drabevia.asdk.registry.local;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.RegistryException;
import cn.com.drabevia.asdk.common.lifecycle.DefaultLifecycle;
import cn.com.drabevia.asdk.common.registry.Identifys;
import cn.com.drabevia.asdk.core.registry.DiscoveryClient;
import cn.com.drabevia.asdk.core.registry.Registry;
import cn.com.drabevia.asdk.core.registry.health.HealthIndicator;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class EsbLocalMemoryRegistry extends DefaultLifecycle implements Registry {

    private static final Logger logger = LoggerFactory.getLogger(EsbLocalMemoryRegistry.class);

    private static final EsbLocalMemoryRegistry INSTANCE = new EsbLocalMemoryRegistry();
    private static final DiscoveryClient DISCOVERY_CLIENT = EsbLocalMemoryDiscovery.getInstance();

    /**
     * Package-private so that EsbLocalMemoryDiscovery can read providers directly; the values are
     * concurrent sets.
     */
    static final ConcurrentMap<String, Set<URI>> PROVIDER_SYSTEM_URIS_MAP = new ConcurrentHashMap<>();
    static final ConcurrentMap<String, Set<URI>> CONSUMER_IDENTIFY_URIS_MAP = new ConcurrentHashMap<>();

    public static Registry getInstance() {
        return INSTANCE;
    }

    private EsbLocalMemoryRegistry() {
    }

    @Override
    public DiscoveryClient register(URI uri, HealthIndicator healthIndicator) throws RegistryException {
        if ("consumer".equals(uri.getProtocol())) {
            String identify = Identifys.toEurekaIdentify(uri.getService(), uri.getVersion());
            // Calling putIfAbsent after the null check makes two racing registrations share one
            // set, and the following get returns whichever set won.
            if (CONSUMER_IDENTIFY_URIS_MAP.get(identify) == null) {
                CONSUMER_IDENTIFY_URIS_MAP.putIfAbsent(identify, ConcurrentHashMap.newKeySet());
            }
            CONSUMER_IDENTIFY_URIS_MAP.get(identify).add(uri);
        } else {
            String systemCode = uri.getSystemCode();
            if (PROVIDER_SYSTEM_URIS_MAP.get(systemCode) == null) {
                PROVIDER_SYSTEM_URIS_MAP.putIfAbsent(systemCode, ConcurrentHashMap.newKeySet());
            }
            PROVIDER_SYSTEM_URIS_MAP.get(systemCode).add(uri);
        }
        // Every registration, of either kind, gets the same discovery client.
        return DISCOVERY_CLIENT;
    }

    @Override
    public void unregister(URI uri) throws RegistryException {
        if ("consumer".equals(uri.getProtocol())) {
            String identify = Identifys.toEurekaIdentify(uri.getService(), uri.getVersion());
            Set<URI> uriSet = CONSUMER_IDENTIFY_URIS_MAP.get(identify);
            // An empty set stays in the map after its last URI is removed.
            if (uriSet != null) {
                uriSet.remove(uri);
            }
        } else {
            String systemCode = uri.getSystemCode();
            Set<URI> uriSet = PROVIDER_SYSTEM_URIS_MAP.get(systemCode);
            if (uriSet != null) {
                uriSet.remove(uri);
            }
        }
    }

        @Override
        public void close() throws IOException {
            // nothing
        }


}
