/*
 * Keeps the registry in step with the dynamic services that the configuration center lists for one
 * system code. Starting subscribes it as a system listener on the data manager. Each notification
 * carrying DYNAMIC_SERVICE fetches the current service set, turns the usable entries into URIs
 * derived from the base URI, and diffs them against the URIs already registered. Stale URIs are
 * unregistered and new ones registered, and the discoveries map records what is currently
 * registered. Destroying unsubscribes and then unregisters everything tracked.
 */
package cn.com.drabevia.asdk.remoting.protocol;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.RegistryException;
import cn.com.drabevia.asdk.common.lifecycle.DefaultLifecycle;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.Modifies;
import cn.com.drabevia.asdk.core.configuration.bean.DynamicService;
import cn.com.drabevia.asdk.core.registry.DiscoveryClient;
import cn.com.drabevia.asdk.core.registry.Registry;
import cn.com.drabevia.asdk.core.remoting.DataStateListener;
import cn.com.drabevia.asdk.core.remoting.Event;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DynamicServicesIndicator extends DefaultLifecycle implements DataStateListener {

    private final static Logger logger = LoggerFactory.getLogger(DynamicServicesIndicator.class);
    private final IDataManager dataManager;
    private final Registry registry;
    private final URI uri;
    /**
     * Maps each registered URI to its discovery client; updateServices treats exactly these keys
     * as already registered.
     */
    private Map<URI,DiscoveryClient> discoveries = new HashMap<>(8);

    public DynamicServicesIndicator(IDataManager dataManager, Registry registry, URI uri) {
        this.dataManager = dataManager;
        this.registry = registry;
        this.uri = uri;
    }

    @Override
    protected void startInternal() throws LifecycleException {
        super.startInternal();
        // Only dynamic-service URIs subscribe; without a data manager nothing subscribes, so this
        // indicator receives no events from it.
        if(uri.isDynamicService()) {
            if(dataManager != null) {
                dataManager.addSystemListener(uri.getSystemCode(),this);
                if(logger.isInfoEnabled()) {
                    logger.info(String.format("Dynamic Services indicator activated for %s",uri.getSystemCode()));
                }
            }else  {
                if(logger.isWarnEnabled()) {
                    logger.warn("Dynamic Services is enabled, but not dataManager was found. please make sure your configuration center is enabled");
                }
            }
        }
    }

    @Override
    protected void destroyInternal() throws LifecycleException {
        super.destroyInternal();
        if(dataManager != null) {
            // Unsubscribes first. The empty set passed below then makes every tracked URI count as
            // removed, so all of them are unregistered.
            dataManager.removeSystemListener(uri.getSystemCode(),this);
        }
        updateServices(new HashSet<>());
    }

    @Override
    public synchronized void event(Set<Event> events, IDataManager manager, Modifies modifies) {
        if(events.contains(Event.DYNAMIC_SERVICE)) {
            Set<DynamicService> services = manager.getSystemServices(this.uri.getSystemCode());
            if(services == null) {
                services = new HashSet<>();
            }
             updateServices(services);
        }
    }

    private void updateServices(Set<DynamicService> services) {
        // Example: tracked {A, B} and incoming {B, C} give removed {A} and news {C}, and B is left
        // untouched; both differences rely on URI equality.
        Set<URI> uris = toUris(this.uri,services);
        Set<URI> removed = new HashSet<>(discoveries.keySet());
        removed.removeAll(uris);
        Set<URI> news = new HashSet<>(uris);
        news.removeAll(discoveries.keySet());
        //destroy removed
        destroyRemoved(removed);
        //add news
        registryNews(news);
    }

    private void registryNews(Set<URI> news) {
        for(URI uri:news) {
            try {
                // Registered with a null health indicator. On RegistryException the URI is logged
                // and left out of discoveries, so the next DYNAMIC_SERVICE event sees it as new
                // and tries again.
                DiscoveryClient client = registry.register(uri,null);
                if(logger.isInfoEnabled()) {
                    logger.info(String.format("Success to registry dynamic service:%s",uri.getService()));
                }
                discoveries.put(uri,client);
            } catch (RegistryException e) {
                logger.warn(String.format("Failed to registry dynamic service:%s",uri.getService()),e);
            }
        }
    }

    private void destroyRemoved(Set<URI> removed) {
        for(URI uri:removed) {
            // The entry is dropped before unregistering, so a URI whose unregister fails is no
            // longer tracked and is not retried.
            DiscoveryClient client = discoveries.remove(uri);
            try {
                registry.unregister(uri);
                if(logger.isInfoEnabled()) {
                    logger.info(String.format("Success to destroy dynamic service:%s",uri.getService()));
                }
            } catch (RegistryException e) {
                logger.warn(e);
            }
        }
    }

    private static Set<URI> toUris(URI uri, Set<DynamicService> services) {
        Set<URI> uris = new HashSet<>();
        for(DynamicService service:services) {
            // Unusable services are skipped, so a service that turns unusable drops out of the set
            // and gets unregistered.
            if(!service.isUsable()) {
                continue;
            }
            // Each derived URI keeps the base protocol, name, host, port and parameters; only the
            // service and version keys are replaced with the dynamic service's values.
            Map<String,String> parameters = uri.toMap();
            parameters.put(Constants.COMMON_SERVICE_KEY.name(),service.getService());
            parameters.put(Constants.COMMON_VERSION_KEY.name(),service.getVersion());
            URI now = new URI(uri.getProtocol(),uri.getName(),uri.getHost(),uri.getPort(),parameters);
            uris.add(now);
        }
        return uris;
    }
}
