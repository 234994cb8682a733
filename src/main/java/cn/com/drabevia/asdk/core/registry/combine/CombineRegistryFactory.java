/*
 * Combines a master RegistryFactory with optional backup factories keyed by URI, so that instance
 * lookups can fall back from one registry to the others. Without backups getRegistry returns the
 * master's registry unwrapped. With backups it returns a CombineRegistry that registers with the
 * master at once and builds the backup registries only when the returned CombineDiscoveryClient
 * first needs them. That client reads the master first and the backups on an empty result, unless
 * a per key and protocol SmartItem sends the lookup to the backups first.
 */
package cn.com.drabevia.asdk.core.registry.combine;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.LazyLoader;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.RegistryException;
import cn.com.drabevia.asdk.common.lifecycle.DefaultLifecycle;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;
import cn.com.drabevia.asdk.core.registry.DiscoveryClient;
import cn.com.drabevia.asdk.core.registry.Registry;
import cn.com.drabevia.asdk.core.registry.RegistryFactory;
import cn.com.drabevia.asdk.core.registry.health.HealthIndicator;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class CombineRegistryFactory extends DefaultLifecycle implements RegistryFactory {
    private final static Logger logger = LoggerFactory
            .getLogger(CombineRegistryFactory.class);
    private final RegistryFactory master;
    /**
     * May be null or empty; hasSlaves and the lifecycle methods treat both as having no backups.
     */
    private final Map<URI, RegistryFactory> slaves;

    public CombineRegistryFactory(RegistryFactory master,
                                  Map<URI, RegistryFactory> slaves) {
        this.master = master;
        this.slaves = slaves;
        if (master == null) {
            throw new IllegalArgumentException("master registry is null");
        }
    }

    @Override
    protected void startInternal() throws LifecycleException {
        // The master starts first; if it throws, no backup factory is started.
        master.start();
        if (slaves == null) {
            return;
        }
        for (RegistryFactory factory : slaves.values()) {
            factory.start();
        }
    }

    @Override
    protected void destroyInternal() throws LifecycleException {
        master.destroy();
        if (slaves == null) {
            return;
        }
        for (RegistryFactory factory : slaves.values()) {
            factory.destroy();
        }
    }

    @Override
    public Registry getRegistry(final URI url) throws RegistryException {

        // Without backups the master's registry is returned as is, so no combining or fallback
        // happens.
        if (!hasSlaves()) {
            return master.getRegistry(url);
        }

        // Interval in milliseconds read from the caller's URL, defaulting to -1, and handed to
        // each SmartItem; -1 means the timing rule never picks the backups first.
        final int refresh = url.getParameter(
                Constants.LOADBALANCE_SERVER_LIST_REFRESH_INTERVAL_KEY, -1);

        // The master registry is obtained now and its RegistryException propagates, while the
        // backup registries are built by the loader only when first requested.
        return new CombineRegistry(master.getRegistry(url), refresh,
                new LazyLoader<List<Registry>>() {
                    @Override
                    public List<Registry> load() {
                        List<Registry> registries = new ArrayList<Registry>();
                        for (Map.Entry<URI, RegistryFactory> entry : slaves
                                .entrySet()) {
                            // A backup that fails to build is logged and skipped, so the list can
                            // be shorter than the map or even empty.
                            try {
                                logger.info("Initializing Backup Registry:"
                                        + entry.getKey().toRegistryKey());
                                // Each backup is opened with its own map key URI, not the URL
                                // passed by the caller.
                                registries.add(entry.getValue().getRegistry(
                                        entry.getKey()));
                            } catch (RegistryException e) {
                                logger.warn("Failed to init registry.", e);
                            }
                        }
                        return registries;
                    }
                });
    }

    @Override
    public Registry getRegistry() throws RegistryException {

        if (!hasSlaves()) {
            return master.getRegistry();
        }

        // The default-address form always uses -1 as refresh, so its lookups start at the master.
        return new CombineRegistry(master.getRegistry(), -1,
                new LazyLoader<List<Registry>>() {
                    @Override
                    public List<Registry> load() {
                        List<Registry> registries = new ArrayList<Registry>();
                        for (Map.Entry<URI, RegistryFactory> entry : slaves
                                .entrySet()) {
                            try {
                                registries.add(entry.getValue().getRegistry());
                            } catch (RegistryException e) {
                                logger.warn("Failed to init registry.", e);
                            }
                        }
                        return registries;
                    }
                });
    }

    private boolean hasSlaves() {
        return (slaves != null && !slaves.isEmpty());
    }

    /**
     * Registers with the master and, through its loader, with every backup registry, keeping the
     * backups once loaded.
     */
    private static class CombineRegistry implements Registry {
        private final Registry master;
        /**
         * Null until getSlaves runs the loader; volatile for the unlocked first check there.
         */
        private volatile List<Registry> registries;
        private final LazyLoader<List<Registry>> lazyLoader;
        private final int refresh;

        private CombineRegistry(Registry master, int refresh,
                                LazyLoader<List<Registry>> lazyLoader) {
            this.master = master;
            this.lazyLoader = lazyLoader;
            this.refresh = refresh;
        }

        @Override
        public DiscoveryClient register(final URI uri, final HealthIndicator healthIndicator)
                throws RegistryException {
            // Master registration happens immediately and its failure reaches the caller; backup
            // registration waits until the returned client first loads its backup clients.
            return new CombineDiscoveryClient(
                    master.register(uri, healthIndicator), refresh,
                    new LazyLoader<List<DiscoveryClient>>() {
                        @Override
                        public List<DiscoveryClient> load() {
                            List<DiscoveryClient> clients = new ArrayList<DiscoveryClient>();
                            List<Registry> registries = getSlaves();
                            for (Registry registry : registries) {
                                try {
                                    // The same URI and health indicator go to each backup; a
                                    // failed backup registration is logged and left out of the
                                    // client list.
                                    clients.add(registry.register(uri, healthIndicator));
                                } catch (RegistryException e) {
                                    logger.warn(
                                            "Failed to registry discoveryClient.",
                                            e);
                                }
                            }
                            return clients;
                        }
                    });
        }

        /**
         * Double-checked locking: callers share one loaded list, and the loader runs under the
         * lock only while the field is still null.
         */
        private List<Registry> getSlaves() {
            if (registries != null) {
                return registries;
            }
            synchronized (this) {
                if (registries != null) {
                    return registries;
                }
                registries = lazyLoader.load();
                return registries;
            }
        }

        @Override
        public void unregister(URI uri) throws RegistryException {
            if (master != null) {
                master.unregister(uri);
            }
            // Backups are unregistered only if already loaded, so unregistering never creates
            // backup registries.
            if (registries != null) {
                for (Registry registry : getSlaves()) {
                    registry.unregister(uri);
                }
            }
        }

        @Override
        public void close() throws IOException {
            // The master is closed first, so an IOException from it leaves the backups open;
            // unloaded backups are not created just to close them.
            if (master != null) {
                master.close();
            }
            if (registries != null) {
                for (Registry registry : getSlaves()) {
                    registry.close();
                }
            }
        }
    }

    /**
     * Prefers the master's instances, falls back to the union of the backup clients, and merges
     * keys and services across all loaded clients.
     */
    private static class CombineDiscoveryClient extends DefaultLifecycle
            implements DiscoveryClient {
        private final DiscoveryClient master;
        private final LazyLoader<List<DiscoveryClient>> lazyLoader;
        /**
         * Null until a read needs the backups; several methods test this field directly so they do
         * not trigger loading.
         */
        private volatile List<DiscoveryClient> discoveryClients;
        private final int refresh;

        /**
         * One SmartItem per key and protocol pair; after 24 hours without access it is dropped,
         * and the next lookup starts a fresh item with a new base time.
         */
        private final LoadingCache<String, SmartItem> updateCache = CacheBuilder
                .newBuilder().expireAfterAccess(24, TimeUnit.HOURS)
                .build(new CacheLoader<String, SmartItem>() {
                    @Override
                    public SmartItem load(String key) throws Exception {
                        return new SmartItem(refresh);
                    }
                });

        private CombineDiscoveryClient(DiscoveryClient master, int refresh,
                                       LazyLoader<List<DiscoveryClient>> lazyLoader) {
            this.master = master;
            this.lazyLoader = lazyLoader;
            this.refresh = refresh;
        }

        /**
         * The SmartItem picks the first source: the backups when it returns true, otherwise the
         * master. If that source gives null or an empty set, the other is read; for example, an
         * empty master result sends the lookup to the backups, and if they also have nothing an
         * empty HashSet is returned, never null.
         */
        @Override
        public Set<URI> getInstances(String identify, String protocol) {
            Set<URI> uris = null;
            // Runs on every lookup, since each call also records the current time in the item.
            boolean slave = updateTimestamp(identify, protocol);
            if (slave) {
                uris = readFromSlaves(identify, protocol, "timestamp failed");
            } else {
                uris = readFromMaster(identify, protocol, "default");
            }
            if (uris == null || uris.isEmpty()) {
                if (slave) {
                    uris = readFromMaster(identify, protocol, "no slaves");
                } else {
                    uris = readFromSlaves(identify, protocol, "no master");
                }
            }
            return uris != null ? uris : new HashSet<URI>();
        }

        private boolean updateTimestamp(String identify, String protocol) {
            String key = identify + "_" + protocol;
            SmartItem smartItem = null;
            try {
                smartItem = updateCache.get(key);
            } catch (ExecutionException e) {
                SmartItem old = updateCache.asMap().putIfAbsent(key,
                        smartItem = new SmartItem(refresh));
                if (old != null) {
                    smartItem = old;
                }
            }
            return smartItem.updateTimestamp();
        }

        private Set<URI> readFromSlaves(String identify, String protocol,
                                        String reason) {
            if (logger.isDebugEnabled()) {
                logger.debug("[" + reason + "]read servers from slaves for: "
                        + identify + ":" + protocol);
            }

            List<DiscoveryClient> slaves = getSlaves();
            Set<URI> slaveUris = new HashSet<URI>();
            for (DiscoveryClient discoveryClient : slaves) {
                slaveUris.addAll(discoveryClient.getInstances(identify, protocol));
            }
            // An empty union is reported as null so getInstances treats it like a missing result.
            return (slaveUris != null && !slaveUris.isEmpty()) ? slaveUris
                    : null;
        }

        private Set<URI> readFromMaster(String identify, String protocol,
                                        String reason) {
            if (logger.isDebugEnabled()) {
                logger.debug("[" + reason + "]read servers from master for: "
                        + identify + ":" + protocol);
            }
            if (master != null) {
                return master.getInstances(identify, protocol);
            }
            return null;
        }

        /**
         * Same double-checked lazy load as in CombineRegistry; running the loader can also build
         * the backup registries.
         */
        private List<DiscoveryClient> getSlaves() {
            if (discoveryClients != null) {
                return discoveryClients;
            }
            synchronized (this) {
                if (discoveryClients != null) {
                    return discoveryClients;
                }
                discoveryClients = lazyLoader.load();
                return discoveryClients;
            }
        }

        @Override
        public boolean isSinceModified(long timestamp) {
            // Before the backups are loaded only the master is asked, so this check never creates
            // backup clients; afterwards a change in the master or any backup counts, and the
            // first true ends the search.
            if (master != null && discoveryClients == null) {
                return master.isSinceModified(timestamp);
            }

            if (master.isSinceModified(timestamp)) {
                return true;
            }

            for (DiscoveryClient discoveryClient : getSlaves()) {
                if (discoveryClient.isSinceModified(timestamp)) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public Set<String> keys() {
            // Before loading, the master's own key set is returned; afterwards a new set holds the
            // union of master and backup keys.
            if (master != null && discoveryClients == null) {
                return master.keys();
            }

            Set<String> keys = new HashSet<String>(master.keys());

            for (DiscoveryClient discoveryClient : getSlaves()) {
                keys.addAll(discoveryClient.keys());
            }

            return keys;
        }

        @Override
        public void keys(Set<String> keys) {
            // The keys go to the master and only to backups already loaded, so this call never
            // loads them.
            if (master != null) {
                master.keys(keys);
            }
            if (discoveryClients != null) {
                for (DiscoveryClient discoveryClient : getSlaves()) {
                    discoveryClient.keys(keys);
                }
            }
        }

        @Override
        public void lock(Set<String> keys) {
            if (master != null) {
                master.lock(keys);
            }
            if (discoveryClients != null) {
                for (DiscoveryClient discoveryClient : getSlaves()) {
                    discoveryClient.lock(keys);
                }
            }
        }

        @Override
        public Map<String, Set<URI>> getServices() {
            // Before loading, the master's map is returned as is; afterwards a new map starts from
            // a copy of the master's entries.
            if (master != null && discoveryClients == null) {
                return master.getServices();
            }
            Map<String, Set<URI>> services = new HashMap<String, Set<URI>>(
                    master.getServices());

            for (DiscoveryClient discoveryClient : getSlaves()) {
                Map<String, Set<URI>> urls = discoveryClient.getServices();
                // Master {a:[u1]} and backup {a:[u2], b:[u3]} give {a:[u1,u2], b:[u3]}; a service
                // new to the map keeps the backup's set, and a shared one gets a fresh merged set,
                // so no input set is changed.
                for (Map.Entry<String, Set<URI>> entry : urls.entrySet()) {
                    if (!services.containsKey(entry.getKey())) {
                        services.put(entry.getKey(), entry.getValue());
                        continue;
                    }
                    Set<URI> merged = new HashSet<URI>(services.get(entry.getKey()));
                    merged.addAll(entry.getValue());
                    services.put(entry.getKey(), merged);
                }
            }
            return services;
        }

        @Override
        public boolean checkLazy(String service) {
            // Before loading only the master decides; afterwards the result is true only when the
            // master and every loaded backup return true.
            if (master != null && discoveryClients == null) {
                return master.checkLazy(service);
            }
            if (!master.checkLazy(service)) {
                return false;
            }
            for (DiscoveryClient discoveryClient : getSlaves()) {
                if (!discoveryClient.checkLazy(service)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Timing state behind the choice of first source for one key and protocol pair.
         */
        private class SmartItem {
            private final long baseTime;
            private final int refresh;
            private final AtomicLong updateTimestamp;
            private final AtomicBoolean durationFlag = new AtomicBoolean();

            private SmartItem(int refresh) {
                // The backups are never picked first until refresh milliseconds after the item is
                // created.
                baseTime = System.currentTimeMillis() + refresh;
                // The window is half the interval with integer division: 10000 gives 5000, while
                // -1 and 0 give 0.
                this.refresh = refresh / 2;
                updateTimestamp = new AtomicLong(baseTime);
            }

            /**
             * True when a call comes after baseTime, later than the previous call and within
             * refresh/2 of it, unless the previous call already returned true. With refresh 10000
             * and creation at t, calls at t+11000, t+13000, t+14000 and t+20000 give true, false,
             * true, false; the last is more than 5000 after t+14000.
             */
            public synchronized boolean updateTimestamp() {
                final long now = System.currentTimeMillis();
                final long time = updateTimestamp.get();
                logger.debug("UpdateTimestamp[interval:" + (now - time)
                        + ",now:" + now + ",last=" + time + ",refresh=" + refresh
                        + "]");
                // The stored time becomes now before the rule is tested, so the next call measures
                // its gap from this one.
                if (!updateTimestamp.compareAndSet(time, now)) {
                    durationFlag.set(false);
                    return false;
                }
                // With a window of 0, time + 0 > now contradicts now > time, so this never returns
                // true and lookups always start at the master.
                if (now > time && now > baseTime && (time + refresh) > now
                        && durationFlag.compareAndSet(false, true)) {
                    return true;
                }
                // Resetting the flag after a false result lets the next close call return true
                // again, so rapid calls alternate.
                durationFlag.set(false);
                return false;
            }
        }
    }
}
