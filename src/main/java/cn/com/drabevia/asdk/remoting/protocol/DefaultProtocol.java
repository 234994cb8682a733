/*
 * Base protocol that builds a pluggable combination of configuration center and registry during
 * initialization, then uses it to register and unregister service nodes. When a configuration
 * center exists, its data manager is also handed to an optional EsbDataManagerHolder for as long
 * as that data manager lives. URIs flagged as dynamic services also get a
 * DynamicServicesIndicator, which follows the configuration center and registers services on the
 * fly. doInit must run before registerService, unRegisterService or healthInvocation, because
 * those read the combination and uri fields it sets.
 */
package cn.com.drabevia.asdk.remoting.protocol;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.ServiceLoader;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.RegistryException;
import cn.com.drabevia.asdk.common.lifecycle.ILifecycleListener;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleEvent;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleState;
import cn.com.drabevia.asdk.core.ComplexDiscoveryClient;
import cn.com.drabevia.asdk.core.EsbDataManagerHolder;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.configuration.ConfigurationCenter;
import cn.com.drabevia.asdk.core.registry.DiscoveryClient;
import cn.com.drabevia.asdk.core.registry.health.HealthIndicator;
import cn.com.drabevia.asdk.core.remoting.Combination;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.remoting.PluggableCombination;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class DefaultProtocol<CONTEXT extends IContext> extends AbstractProtocol<CONTEXT> {

    /**
     * Built in doInit; it serves as the registry for node registration and is also the Registry
     * handed to DynamicServicesIndicator.
     */
    protected Combination<?, ?> combination;
    /**
     * Stays null when there is no configuration center; registerService then rejects any
     * ComplexDiscoveryClient result.
     */
    protected IDataManager dataManager;
    private URI uri;
    /**
     * Created only for dynamic-service URIs; otherwise it stays null and destroyInternal skips it.
     */
    private DynamicServicesIndicator indicator;

    @Override
    protected void doInit(URI uri) throws Exception {
        init();
        this.uri = uri;
        this.combination = PluggableCombination.builder().configuration((ConfigurationCenter) configurationCenter).registry(registry).build();
        if (this.configurationCenter != null) {
            dataManager = configurationCenter.dataManager();
            try {
                // Any exception from the lookup, from adding the data manager or from attaching
                // the listener is caught below and only logged at info level, so initialization
                // carries on without the holder.
                final EsbDataManagerHolder esbDataManagerHolder =  ServiceLoader
                        .getServiceLoader(EsbDataManagerHolder.class).getAdaptiveService();
                if (esbDataManagerHolder != null ) {
                    esbDataManagerHolder.addDataManager(dataManager);
                    // Removes the data manager from the holder once it reaches DESTROYED, so the
                    // holder does not keep a destroyed manager; the field is read when the event
                    // fires.
                    dataManager.addLifecycleListener(new ILifecycleListener() {
                        @Override
                        public void lifecycleEvent(LifecycleEvent event) {
                            if (LifecycleState.DESTROYED.equals(event.getState())) {
                                esbDataManagerHolder.removeDataManager(DefaultProtocol.this.dataManager);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                logger.info("Not Found EsbGlobalListener!");
            }
        }
        if(uri.isDynamicService()) {
            // dataManager may still be null here; the indicator then subscribes to nothing and
            // only logs a warning on start.
            indicator = new DynamicServicesIndicator(dataManager,combination,uri);
            indicator.start();
        }
    }

    @Override
    protected DiscoveryClient registerService(final URI uri, final Invoker<?, CONTEXT> invoker,
                                              HealthIndicator healthIndicator) throws
            RegistryException {
        // The combination is stored in the URI's own subscribe map under "uri.registery" before
        // registering, so it is reachable from the URI.
        ConcurrentHashMap<String, Object> subscribes = uri.getSubscribes();
        subscribes.put("uri.registery", combination);

        // A null health indicator is replaced by HealthIndicator.alwaysUp, so the node is always
        // registered with some indicator.
        final DiscoveryClient discoveryClient = this.combination.register(uri,
                healthIndicator == null ? HealthIndicator.alwaysUp : healthIndicator);
        // A ComplexDiscoveryClient must be wrapped with the configuration center's data manager;
        // without one, registration fails with RegistryException instead of returning an unwrapped
        // client.
        if (discoveryClient instanceof ComplexDiscoveryClient) {
            if (this.dataManager == null) {
                throw new RegistryException(
                        "unable to resolve ComplexDiscoveryClient because of the configuration center is disable");
            }
            ((ComplexDiscoveryClient) discoveryClient).wrap(this.dataManager);
        }
        if(logger.isInfoEnabled()) {
            logger.info("节点注册成功!");
        }
        return discoveryClient;
    }

    protected HealthIndicator toHealthIndicator(URI serviceUri, Invoker<?, CONTEXT> invoker) {
        // Both parameters must be present. For example, a URI with a health code but no health
        // version gets alwaysUp, and only a URI carrying both gets a DefaultHealthIndicator bound
        // to this protocol and invoker.
        String scenario = serviceUri.getParameter(Constants.P_HEALTH_CODE_KEY);
        String scenarioVersion = serviceUri.getParameter(Constants.P_HEALTH_VERSION_KEY);
        if (scenario == null || scenarioVersion == null) {
            return HealthIndicator.alwaysUp;
        }
        return new DefaultHealthIndicator(this, invoker, serviceUri);
    }

    @Override
    protected void unRegisterService(URI uri) throws RegistryException {
        combination.unregister(uri);
        if(logger.isInfoEnabled()) {
            logger.info("节点下线成功!");
        }
    }

    @Override
    protected void destroyInternal() throws LifecycleException {
        // Parent teardown runs first; destroying the indicator then unregisters every dynamic
        // service it had registered.
        super.destroyInternal();
        if(indicator != null) {
            indicator.destroy();
        }
    }

    protected URI getUri() {
        return uri;
    }

    @Override
    public Invocation healthInvocation(String service, String version, String scenario, String scenarioVersion) {
        // The attachment marks the call as a health check and repeats the target coordinates, plus
        // the system code of the URI stored by doInit; calling this before doInit throws
        // NullPointerException on the null uri.
        Map<String, String> attachment = new HashMap<>();
        attachment.put("__c_systemcode__", uri.getSystemCode());
        attachment.put("__service__", service);
        attachment.put("__version__", version);
        attachment.put("__scenario__", scenario);
        attachment.put("__scenarioversion__", scenarioVersion);

        attachment.put("__healthcheck__", "true");
        // The invocation is created with an empty argument array, and the health-check attachment
        // is then set on it.
        Invocation invocation = messageFactory.createInvocation(service, version,scenario,scenarioVersion, new Object[0], null);
        invocation.setAttachments(attachment);
        return invocation;
    }
}
