/*
 * Keeps track of which global, system, service and scenario keys have interests registered, and
 * keeps each key watched until it is torn down. The system, service and scenario registry methods
 * check their arguments first, and every registry method passes only interests not seen before for
 * that key to its doRegistry hook. The first time a key is seen, the method asks the matching
 * markIf...Inactive hook to watch it with a ResubscribeListener. When that listener hears the key
 * is inactive, it either repeats the watch call after 15 seconds or unsubscribes the key and
 * forgets its interests, so a later registration starts over. The is...Enabled checks read the
 * same key set and report each hit to the retry handler.
 */
package cn.com.drabevia.asdk.configuration.support;

import cn.com.drabevia.asdk.common.Environments;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.common.lifecycle.DefaultLifecycle;
import cn.com.drabevia.asdk.common.support.Executors;
import cn.com.drabevia.asdk.common.util.ConcurrentHashSet;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.configuration.DefaultRetryHandler;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.configuration.StructureStateListener;
import cn.com.drabevia.asdk.core.configuration.bean.Scenarios;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class MonitorManager extends DefaultLifecycle implements IDataManager {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Keys (service key, system code, "__global__" or scenario key) that already have a state
     * listener installed; being in this set is what the is...Enabled methods report as enabled.
     */
    private final ConcurrentHashSet<String> structureCache = new ConcurrentHashSet<>();

    /**
     * Decides from the key whether an inactive key may be retried; the enabled checks report
     * accesses to it through accessUpdate.
     */
    private DefaultRetryHandler retryHandler   ;

    /**
     * Holds "key_interest" strings for every interest passed on so far, so a repeated registration
     * is not sent to the doRegistry hooks again.
     */
    private final ConcurrentHashSet<String> intersCache = new ConcurrentHashSet<>(1024);

    protected MonitorManager(URI uri) {
        retryHandler = new DefaultRetryHandler(uri);
    }

    @Override
    public final void registryServiceInterests(final String serviceCode
            , final String serviceVersion
            , final String... ints) throws RemotingException {

        // Invalid input fails before anything is cached, so no interest is recorded for a call
        // that was rejected.
        if (!Environments.isValid(serviceCode, serviceVersion)) {
            throw new IllegalArgumentException("service=" + serviceCode + ",version=" + serviceVersion);
        }

        final String serviceKey = StringUtils.toBuildServiceKey(serviceCode, serviceVersion);

        // Interests are recorded in intersCache by filterDone before the hook runs, so two callers
        // racing on the same interest send it only once.
        doRegistryServiceInterests(serviceCode, serviceVersion, filterDone(serviceKey, ints));

        // addIfAbsent succeeds for only one caller per key, so at most one watch chain is started
        // per key until a teardown removes the key.
        if (structureCache.addIfAbsent(serviceKey)) {

            // The retry Runnable calls the same hook again with a new listener that wraps the
            // Runnable itself (this). An inactive event can therefore keep re-arming the watch,
            // and every listener in the chain shares one Runnable.
            markIfServiceInactive(serviceCode, serviceVersion, new ResubscribeListener(serviceKey, new Runnable() {

                @Override
                public void run() {
                    markIfServiceInactive(serviceCode, serviceVersion, new ResubscribeListener(serviceKey, this));
                }
            }));
        }
    }

    @Override
    public final void registrySystemInterests(final String systemCode, final String... ints) throws RemotingException {

        if (!Environments.isValid(systemCode)) {
            throw new IllegalArgumentException("system=" + systemCode);
        }

        doRegistrySystemInterests(systemCode, filterDone(systemCode, ints));

        if (structureCache.addIfAbsent(systemCode)) {

            markIfSystemInactive(systemCode, new ResubscribeListener(systemCode, new Runnable() {
                @Override
                public void run() {
                    markIfSystemInactive(systemCode, new ResubscribeListener(systemCode, this));
                }
            }));
        }
    }

    @Override
    public final void registryGlobalInterests(String... ints) throws RemotingException {

        // "__global__" is the one key used for global interests in both caches, in the enabled
        // check and as the listener key.
        doRegistryGlobalInterests(filterDone("__global__", ints));
        if (structureCache.addIfAbsent("__global__")) {

            markIfGlobalInactive(new ResubscribeListener("__global__", new Runnable() {

                @Override
                public void run() {
                    markIfGlobalInactive(new ResubscribeListener("__global__", this));
                }
            }));
        }
    }

    @Override
    public final void registryScenariosInterests(final String serviceCode
            , final String serviceVersion
            , final String scenario
            , final String scenarioVersion
            , final String... ints) throws RemotingException {

        if (!Environments.isValid(serviceCode, serviceVersion, scenario, scenarioVersion)) {
            throw new IllegalArgumentException("service=" + serviceCode + ",version=" + serviceVersion + ",scenario=" + scenario + ",scenarioVersion=" + scenarioVersion);
        }

        // The scenario key plays the same role as the service key: it prefixes cached interests
        // and marks the scenario as watched.
        final String scenarioKey = Scenarios.toBuildkey(serviceCode, serviceVersion, scenario, scenarioVersion);

        doRegistryScenariosInterests(serviceCode, serviceVersion, scenario, scenarioVersion, filterDone(scenarioKey, ints));

        if (structureCache.addIfAbsent(scenarioKey)) {

            markIfScenarioInactive(
                    serviceCode,
                    serviceVersion,
                    scenario,
                    scenarioVersion,
                    new ResubscribeListener(scenarioKey, new Runnable() {

                        @Override
                        public void run() {
                            markIfScenarioInactive(serviceCode
                                    , serviceVersion
                                    , scenario
                                    , scenarioVersion
                                    , new ResubscribeListener(scenarioKey, this));
                        }
                    }));
        }
    }

    @Override
    public boolean isGlobalEnabled() {

        // A present key also counts as an access for the retry handler, so these checks are not
        // read-only.
        if (structureCache.contains("__global__")) {
            retryHandler.accessUpdate("__global__");
            return true;
        }

        return false;
    }

    @Override
    public boolean isSystemEnabled(String systemCode) {

        if (structureCache.contains(systemCode)) {
            retryHandler.accessUpdate(systemCode);
            return true;
        }

        return false;
    }

    @Override
    public boolean isServiceEnabled(String service, String version) {

        final String key = StringUtils.toBuildServiceKey(service, version);

        if (structureCache.contains(key)) {
            retryHandler.accessUpdate(key);
            return true;
        }

        return false;
    }

    @Override
    public boolean isScenarioEnabled(String service, String serviceVersion, String scenario, String scenarioVersion) {

        final String key = StringUtils.toBuildScenariosKey(service, serviceVersion, scenario, scenarioVersion);

        if (structureCache.contains(key)) {
            retryHandler.accessUpdate(key);
            return true;
        }

        return false;
    }

    // Keeps only the interests not yet registered under the given key
    private String [] filterDone(String key, String[] ints) {

        // Example: with key "svc" and ints {"a","b","a"}, "svc_a" and "svc_b" are added and the
        // second "a" is dropped, giving {"a","b"}. A later call with {"a","c"} returns just {"c"}.
        // If there are no ints, the result is an empty array and the hook is still called with it.
        List<String> temp = new ArrayList<String>(ints.length);

        for (String item : ints) {

            // Once added, an entry is removed only by a ResubscribeListener teardown for its key.
            boolean success = intersCache.addIfAbsent(key + "_" + item);
            if (success) {
                temp.add(item);
            }
        }

        return temp.toArray(new String[0]);
    }

    /**
     * Each markIf...Inactive hook installs the given listener for one key; the retry Runnables
     * call these hooks again.
     */
    protected abstract void markIfServiceInactive(String serviceCode, String serviceVersion, ResubscribeListener resubscribeListener);

    protected abstract void markIfScenarioInactive(String serviceCode, String serviceVersion, String scenario, String scenarioVersion, ResubscribeListener resubscribeListener) ;

    protected abstract void markIfSystemInactive(String systemCode, ResubscribeListener resubscribeListener);

    protected abstract void markIfGlobalInactive(ResubscribeListener resubscribeListener);

    /**
     * When this returns true, an inactive key is always scheduled for retry, whatever the retry
     * handler says.
     */
    protected abstract boolean isOffline();

    protected abstract void doRegistryServiceInterests(String serviceCode, String serviceVersion, String[] ints)
            throws RemotingException;

    protected abstract void doRegistryScenariosInterests(String serviceCode, String serviceVersion, String scenario, String scenarioVersion, String[] ints)
            throws RemotingException;

    protected abstract void doRegistryGlobalInterests(String[] ints)
            throws RemotingException;

    protected abstract void doRegistrySystemInterests(String systemCode, String[] ints)
            throws RemotingException;

    /**
     * Called only from a teardown, before the caches are cleared for that key.
     */
    protected abstract void unSubscribeByKey(String key);

    /**
     * Reacts only to the inactive state for one key: either it schedules the key's retry Runnable,
     * or it removes the key from the subclass and both caches.
     */
    protected class ResubscribeListener implements StructureStateListener {

        private final String key;

        private Runnable retry;

        public ResubscribeListener(String key, Runnable retry) {
            this.key = key;
            this.retry = retry;
        }

        @Override
        public void stateChanged(State state) {

            // Activated and any other state are ignored, so a key that comes back needs no action
            // here.
            if (state != State.inactive) {

                return;
            }

            if (logger.isDebugEnabled()) {
                logger.debug("The monitor state on " + key + " is inactive");
            }

            // Retry later while allowed, otherwise drop every subscription under this key
            if (retry != null && retryHandler != null && (isOffline() || retryHandler.canRetry(key))) {
                // A retry installs a new listener rather than reusing this one; the key stays in
                // structureCache while it waits, so enabled checks keep returning true.
                Executors.simpleScheduled().schedule(retry, 15L, TimeUnit.SECONDS);
            } else {

                // Teardown: the subclass drops the key's subscriptions first, and then this object
                // forgets the key, so a later registry call re-registers all interests and starts
                // a new watch chain.
                unSubscribeByKey(key);

                Iterator<String> iterator = intersCache.iterator();

                while (iterator.hasNext()) {

                    String next = iterator.next();
                    // Entries are matched by the same "key_" prefix that filterDone builds.
                    if (next.startsWith(key + "_")) {

                        intersCache.remove(next);
                        if (logger.isInfoEnabled()) {
                            logger.info("Remove subscribe: " + next);
                        }
                    }
                }

                // The key is removed last; after this, is...Enabled returns false and addIfAbsent
                // in a registry method succeeds again.
                structureCache.remove(key);

            }

        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ResubscribeListener that = (ResubscribeListener) o;

            if (!key.equals(that.key)) return false;
            // The retry Runnable has no equals of its own, so equality depends on the key plus the
            // same Runnable instance. Listeners made by successive retries of one chain are
            // therefore equal and collapse to one entry in a hash set.
            return retry.equals(that.retry);
        }

        @Override
        public int hashCode() {
            int result = key.hashCode();
            result = 31 * result + retry.hashCode();
            return result;
        }

    }

}
