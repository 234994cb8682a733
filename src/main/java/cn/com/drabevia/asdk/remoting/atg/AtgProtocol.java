/*
 * Exposes and references services over ABus, creating one AbusHelper per exported or referenced
 * key and keeping it in a map until unexport, unrefer or destroy closes it. Export wraps the
 * service invoker in a provider delegate plus filter and plugin chains, then registers a message
 * listener on the bus. Refer builds a consumer delegate, the same chains and a flow-allocation
 * wrapper, and registers a listener so replies reach it. The static block adds bus and transport
 * exceptions to the retry and instance-alive exception sets when the class loads.
 */
package cn.com.drabevia.asdk.remoting.atg;

import cn.com.drabevia.abus.core.BusException;
import cn.com.drabevia.abus.core.transport.TransportException;
import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;
import cn.com.drabevia.asdk.core.registry.health.HealthIndicator;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.InvokerChainFactory;
import cn.com.drabevia.asdk.remoting.atg.invoker.AtgConsumerDelegete;
import cn.com.drabevia.asdk.remoting.atg.invoker.AtgProviderDelegate;
import cn.com.drabevia.asdk.remoting.loadbalance.InstanceAliveChecker;
import cn.com.drabevia.asdk.remoting.protocol.DefaultProtocol;
import cn.com.drabevia.asdk.remoting.protocol.invoker.consumer.FlowAllocationInvoker;
import cn.com.drabevia.asdk.remoting.protocol.invoker.loadbalancer.RetryableException;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.channels.ClosedChannelException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class AtgProtocol extends DefaultProtocol<AtgContext> {

    private static final Logger logger = LoggerFactory.getLogger(AtgProtocol.class);

    static {
        RetryableException.NEXT.add(BusException.class);
        RetryableException.NEXT.add(TransportException.class);
        InstanceAliveChecker.catchable.add(TransportException.class);
        InstanceAliveChecker.catchable.add(BusException.class);
        InstanceAliveChecker.exhausted.add(ClosedChannelException.class);
    }

    /**
     * Fallback port returned by getDefaultPort and used by AbusHelper.init when the URI has no
     * port parameter.
     */
    public static int DEFAULT_PORT = 9528;
    public static final String DEFAULT_NAME = "abus";

    /**
     * key: export/refer invoker key, provider端info/consumer端reference
     */
    private ConcurrentMap<String, AbusHelper> cacheHelper = new ConcurrentHashMap<>();

    @Override
    public String getName() {
        return DEFAULT_NAME;
    }

    @Override
    public int getDefaultPort() {
        return DEFAULT_PORT;
    }

    /**
     * Order matters here. The helper is initialized before initParameter writes its device names
     * into the URI, so the later registry registration publishes them. The helper is cached before
     * the delegate init, which is why the failure path must remove it again.
     */
    @Override
    protected <T> Invoker<T, AtgContext> doExport(String key, URI uri, Invoker<T, AtgContext> invoker) {
        AbusHelper helper = new AbusHelper();
        helper.init(uri, this);
        initParameter(uri, helper);
        try {
            AtgProviderDelegate<T> abusProviderDelegete = new AtgProviderDelegate<T>(this, invoker, dataManager, null);

            Invoker<T, AtgContext> filterInvoker = InvokerChainFactory.buildInvokerFilterChain(abusProviderDelegete, dataManager);

            Invoker<T, AtgContext> pluginInvoker = InvokerChainFactory.buildInvokerPluginChain(filterInvoker);

            // The listener gets the full chain, so incoming requests pass the filters and plugins
            // before reaching the provider delegate.
            helper.register(new AbusMessageListener(pluginInvoker, helper.getAgreeBus()));

            cacheHelper.put(key(key, true), helper);

            // 初始化接口层Delegate
            abusProviderDelegete.init();

            // 注册到注册中心
            HealthIndicator healthIndicator = toHealthIndicator(uri, pluginInvoker);
            abusProviderDelegete.setDiscovery(registerService(uri, pluginInvoker, healthIndicator));
            abusProviderDelegete.setHealthIndicator(healthIndicator);

            return pluginInvoker;
        } catch (Exception e) {
            // The two-argument remove drops the entry only if it still maps to this helper,
            // leaving any other helper under the same key in place.
            cacheHelper.remove(key(key, true), helper);
            try {
                helper.close();
            } catch (IOException e1) {
                logger.error("关闭Abus资源时发生异常", e1);
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes the logic and physical names, possibly generated, back into the URI, so the URI
     * carries the names the device was registered with.
     */
    private void initParameter(URI uri, AbusHelper helper) {
        uri.setParameter(Constants.PROTOCOL_LOGIC_DEVICE_KEY, helper.getDevice().getLogicName());
        uri.setParameter(Constants.PROTOCOL_PHY_DEVICE_KEY, helper.getDevice().getPhysicsName());
    }

    @Override
    protected void doUnExport(String key) {
        AbusHelper helper = cacheHelper.remove(key(key, true));
        if (helper != null) {
            try {
                helper.close();
            } catch (IOException e) {
                logger.error("关闭Abus资源时发生异常", e);
            }
        }
    }

    /**
     * Unlike export, the helper is cached only after every step succeeds, so the failure path just
     * closes it.
     */
    @Override
    protected <T> Invoker<T, AtgContext> doRefer(String key, Class<T> type, URI uri) throws Exception {
        AbusHelper helper = new AbusHelper();
        helper.init(uri, this);
        initParameter(uri, helper);
        try {
            AtgConsumerDelegete<T> abusConsumerDelegete = new AtgConsumerDelegete<T>(this, helper, type, uri, dataManager,
                    registerService(uri, null, null));

            abusConsumerDelegete.init();

            Invoker<T, AtgContext> filterInvoker = InvokerChainFactory.buildInvokerFilterChain(abusConsumerDelegete, dataManager);

            Invoker<T, AtgContext> pluginInvoker = InvokerChainFactory.buildInvokerPluginChain(filterInvoker);

            // The listener is registered with this outermost invoker, the same one returned to the
            // caller.
            FlowAllocationInvoker<T, AtgContext> grayScaleInvoker = new FlowAllocationInvoker<>(pluginInvoker);

            helper.register(new AbusMessageListener(grayScaleInvoker, helper.getAgreeBus()));

            // 保存Consumer端信息
            cacheHelper.put(key(key, false), helper);

            return grayScaleInvoker;
        } catch (Exception e) {
            try {
                helper.close();
            } catch (IOException e1) {
                logger.error("关闭Abus资源时发生异常", e1);
            }
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void doUnRefer(String key, URI uri, Invoker<?, ?> invoker) throws RuntimeException {
        AbusHelper helper = cacheHelper.remove(key(key, false));
        if (helper != null) {
            try {
                helper.close();
            } catch (IOException e) {
                logger.error("关闭Abus资源时发生异常", e);
            }
        }
    }

    /**
     * Builds cache keys such as abus-svc-provider for key svc; the suffix keeps a provider and a
     * consumer of the same key in separate entries.
     */
    private String key(String key, boolean provider) {
        return new StringBuilder().append(DEFAULT_NAME).append("-").append(key).append("-")
                .append(provider ? "provider" : "consumer").toString();
    }

    /**
     * Copies the service, version and scenario fields from the invocation into a new context built
     * on its attachments; the async flag comes from the protocol's own URI, not from the
     * invocation.
     */
    @Override
    public AtgContext buildContext(Invoker<?, IContext> invoker, Invocation invocation, Method method, Object[] args) {
        AtgContext ctx = new AtgContext(invocation.getAttachments());
        ctx.setAsync(this.getUri().isAsync());
        ctx.setService(invocation.getService());
        ctx.setVersion(invocation.getVersion());
        ctx.setScenario(invocation.getScenario());
        ctx.setScenarioVersion(invocation.getScenarioVersion());
        return ctx;
    }

    /**
     * Closes every cached helper after the parent shutdown; a close failure is logged and the loop
     * moves on to the next helper.
     */
    @Override
    protected void destroyInternal() throws LifecycleException {
        super.destroyInternal();
        for (AbusHelper helper : cacheHelper.values()) {
            try {
                helper.close();
            } catch (IOException e) {
                logger.error("关闭Abus资源时发生异常", e);
            }
        }
    }
}
