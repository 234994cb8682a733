/*
 * Keeps a local cache of service URIs keyed by identify and fills it from the proxy registry. A
 * ProxyClientManager and a one-thread scheduler are created only when the service URI's protocol
 * is "consumer", and the lifecycle methods pass init, start and destroy on to them. A lookup reads
 * the cache first. On a miss it blocks on a request whose response handler calls refreshNow, then
 * reads the cache again. Once started, a scheduled task requests each cached identify again, and
 * lastModified records each non-empty update for isSinceModified.
 */
package cn.com.drabevia.asdk.registry.proxy;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.NamedThreadFactory;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;
import cn.com.drabevia.asdk.common.registry.Identifys;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.core.registry.health.HealthIndicator;
import cn.com.drabevia.asdk.registry.AbstractDiscovery;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ProxyDiscovery extends AbstractDiscovery {

    private static final Logger logger = LoggerFactory.getLogger(ProxyDiscovery.class);
    
    /**
     * Maps an identify to its URIs. refreshLocalCache replaces entries whole; this class only ever
     * puts into it and never removes.
     */
    private ConcurrentMap<String, Set<URI>> cachedUris = new ConcurrentHashMap<String, Set<URI>>();
    
    private long lastModified;
    
    private ProxyClientManager proxyClientManager;
    
    private ScheduledExecutorService scheduledExecutorService;

    /** The registry's own URI, whose address is asked: a backup registry's is not the master's. */
    private final URI registryUri;

    public ProxyDiscovery(URI uri, URI registryUri, HealthIndicator healthIndicator) throws LifecycleException {
        super(uri, healthIndicator);
        this.registryUri = registryUri;
        if("consumer".equals(registerUri.getProtocol())) {
            // getRegistryUrl reads this.registryUri, so this must come after it is set.
            this.proxyClientManager = new ProxyClientManager(getRegistryUrl(), this);
            this.scheduledExecutorService = Executors.newScheduledThreadPool(1, new NamedThreadFactory("Refresh-" + "Proxy-Registry"));
        }
    }
    
    /**
     * 初始化连接
     * @throws LifecycleException
     */
    @Override
    protected void initInternal() throws LifecycleException {
        super.initInternal();
        if (this.proxyClientManager != null) {
            // The SSL flag must reach the manager before its init, because init builds the HTTP
            // client from it.
            proxyClientManager.setSslUsable(isSslUsable());
            proxyClientManager.init();
        }
    }
    
    /**
     * 启动连接及定时刷新任务
     * @throws LifecycleException
     */
    @Override
    protected void startInternal() throws LifecycleException {
        super.startInternal();
        if (this.proxyClientManager != null) {
            proxyClientManager.start();
        }
        if (this.scheduledExecutorService != null) {
            // An initial delay of 0 runs the first refresh at once; each later run starts 30000 ms
            // after the previous one ends.
            this.scheduledExecutorService.scheduleWithFixedDelay(new RefreshTask(ProxyClientConstants.REFRESH_TIME), 0,
                                                                                                ProxyClientConstants.REFRESH_TIME, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * 释放资源
     * @throws LifecycleException
     */
    @Override
    protected void destroyInternal() throws LifecycleException {
        super.destroyInternal();
        if (this.proxyClientManager != null) {
            proxyClientManager.destroy();
        }
        if (this.scheduledExecutorService != null) {
            this.scheduledExecutorService.shutdown();
        }
    }

    @Override
    protected void refreshKey(String path) {
    }

    @Override
    protected void getInstances(String indentify, String protocol, Set<URI> uris) {
        // The identify is split, and its first two parts are joined again into the cache key. The
        // protocol filter then keeps only URIs whose name equals protocol.
        String[] params = Identifys.fromEurekaIdentify(indentify);
        // Check Local Cache First
        if (cachedService(params[0], params[1])) {
            uris.addAll(filter(getCachedService(params[0], params[1]), protocol));
            return;
        } else {
            // Second Using Http Request To Obtain Proxy Registry Message
            proxyClientManager.buildRequest(Identifys.toEurekaIdentify(params[0], params[1]), protocol);
            Set<URI> existedUris = getCachedService(params[0], params[1]);
            if (existedUris != null) {
                uris.addAll(filter(existedUris, protocol));
            }
        }
    }
    
    private void refresh() {
        // Copying the keys gives a fixed snapshot, so entries added by responses during the loop
        // are not requested in this round.
        Set<String> services = new HashSet<>(cachedUris.keySet());
        if(services.isEmpty()) {
            return;
        }
        for(String service : services) {
            proxyClientManager.buildAllRequestAsync(service);
        }
    }
    
    /** 
     * Receiving the proxy registry response to refresh the caching data of local.
     * 
     * @param uris The urls of some services.
     */
    protected void refreshNow(Map<String, Set<URI>> uris) {
        // A null or empty map changes nothing, lastModified included, so isSinceModified reports
        // only real updates.
        if (uris == null || uris.isEmpty()) {
            return;
        }
        refreshLocalCache(uris);
        lastModified = System.currentTimeMillis();
    }
    
    private void refreshLocalCache(Map<String, Set<URI>> uris) {
        if (uris == null || uris.isEmpty()) {
            return;
        }
        // Each returned identify overwrites its cache entry, and identifies missing from the
        // response keep their old URIs. For example, a cache {A:[a1], B:[b1]} refreshed with
        // {A:[a2]} becomes {A:[a2], B:[b1]}.
        Iterator<Map.Entry<String, Set<URI>>> it = uris.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Set<URI>> entry = it.next();
            this.cachedUris.put(entry.getKey(), entry.getValue());
        }
    }
    
    private boolean cachedService(String serviceName, String serviceVersion) {
        String identity = Identifys.toEurekaIdentify(serviceName, serviceVersion);
        Set<URI> cached = cachedUris.get(identity);
        // An entry that holds an empty set counts as not cached, so the caller fetches it again.
        return cached != null && !cached.isEmpty();
    }
    
    private Set<URI> getCachedService(String serviceName, String serviceVersion) {
        // Returns a copy, so callers can filter it without touching the cached set; a missing
        // entry gives an empty set.
        Set<URI> uris = new HashSet<URI>();
        Set<URI> urisWithVersion = cachedUris.get(Identifys.toEurekaIdentify(serviceName, serviceVersion));
        if (urisWithVersion != null) {
            uris.addAll(urisWithVersion);
        }
        return uris;
    }
    
    private Set<URI> filter(Set<URI> origin, String protocol){
        Set<URI> uris = new HashSet<URI>();
        // A blank protocol returns an empty set, not every URI.
        if(StringUtils.isBlank(protocol) || origin == null || origin.isEmpty()){
            return uris;
        }
        for (URI uri : origin) {
            if (uri.getName().equals(protocol)) {
                uris.add(uri);
            }
        }
        return uris;
    }

    @Override
    public boolean isSinceModified(long timestamp) {
        // Strictly greater, so a timestamp equal to the last refresh reports no change.
        return lastModified > timestamp;
    }

    @Override
    public Map<String, Set<URI>> getServices() {
        // A new map over the same URI sets, so later puts into the cache do not show up in it.
        return new HashMap<String, Set<URI>>(cachedUris);
    }
    
    class RefreshTask implements Runnable {
        
        private long refreshTime;
        
        RefreshTask(long refreshTime) {
            this.refreshTime = refreshTime;
        }

        @Override
        public void run() {
            // Skips the round until the cache holds at least one identify.
            if(cachedUris.keySet().isEmpty()){
                return;
            }
            refresh();
            if (logger.isDebugEnabled()) {
                logger.debug("Refresh proxy registry local cached service message successfully with refresh time: " + this.refreshTime + " ms.");
            }
        }
        
    }
    
    private String getRegistryUrl() {
        URI registerUri = this.registryUri;
        StringBuilder builder = new StringBuilder();
        if (isSslUsable()) {
            builder.append("https://");
        } else {
            builder.append("http://");
        }
        builder.append(registerUri.getRegistryAddress());
        builder.append(":");
        builder.append(registerUri.getRegistryPort());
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

    private boolean isSslUsable() {
        return registerUri.getParameter(Constants.PROXY_REGISTRY_SSL_USABLE_KEY, false);
    }
    
    private void wrapRegistryUrl(StringBuilder builder, String uri) {
        String[] splits = uri.split(":");
        if (splits != null && splits.length >= 2) {
            if (isSslUsable()) {
                builder.append(",https://");
            } else {
                builder.append(",http://");
            }
            // Only the first two colon-separated parts are used, so anything after a second colon
            // is dropped.
            builder.append(splits[0]);
            builder.append(":");
            builder.append(splits[1]);
        }
    }
}
