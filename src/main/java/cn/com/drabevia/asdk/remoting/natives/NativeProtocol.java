/*
 * Exports and references services over the native protocol by registering invoker chains with the
 * framework's entry-point manager. Each operation first checks that a Framework was loaded.
 * Exported entry points are kept in servers and referenced invokers in clients, both keyed by the
 * export or refer key. A second export or refer with the same key undoes its own entry-point
 * registration and throws. Unexport and unrefer remove the key and unregister whatever invoker was
 * stored for it.
 */
package cn.com.drabevia.asdk.remoting.natives;

import cn.com.drabevia.asdk.common.ServiceLoader;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.core.registry.health.HealthIndicator;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.InvokerChainFactory;
import cn.com.drabevia.asdk.remoting.protocol.DefaultProtocol;
import cn.com.drabevia.asdk.remoting.protocol.invoker.consumer.FlowAllocationInvoker;

import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

@SuppressWarnings("unchecked")
public class NativeProtocol extends DefaultProtocol<NativeContext> {

    /**
     * The framework is resolved once per protocol instance through the adaptive "custom" service;
     * validate throws if this is null.
     */
    private Framework framework = ServiceLoader.getServiceLoader(Framework.class).getAdaptiveService("custom");

    /**
     * This holds one entry-point invoker per export key; putIfAbsent makes the duplicate check
     * atomic.
     */
    private final ConcurrentMap<String, Invoker<?, NativeContext>> servers = new ConcurrentHashMap<String, Invoker<?, NativeContext>>();

    /**
     * This holds one outermost consumer invoker, the FlowAllocationInvoker, per refer key.
     */
    private final ConcurrentMap<String, Invoker<?, NativeContext>> clients = new ConcurrentHashMap<String, Invoker<?, NativeContext>>();

    @Override
    protected <T> Invoker<T, NativeContext> doExport(String key, URI uri, Invoker<T, NativeContext> invoker) throws Exception {
        this.validate();
        NativeProviderDelegate<T> providerDelegate = new NativeProviderDelegate<>(this, invoker, this.dataManager, null);
        // Filters wrap the provider delegate and plugins wrap the filters, so an incoming call
        // passes plugins, then filters, then the delegate.
        invoker = InvokerChainFactory.buildInvokerFilterChain(providerDelegate, this.dataManager);
        invoker = InvokerChainFactory.buildInvokerPluginChain(invoker);
        providerDelegate.init();

        // 注册健康检查
        HealthIndicator healthIndicator = toHealthIndicator(uri, invoker);
        // The service is registered with its health indicator before the entry point is opened,
        // and the delegate keeps the returned discovery client.
        providerDelegate.setDiscovery(registerService(uri, invoker, healthIndicator));
        providerDelegate.setHealthIndicator(healthIndicator);

        Invoker<T, NativeContext> entry = this.framework.entryPointManager().registerInputEntryPoint(invoker);
        if (entry == null) {
            // When the manager returns no wrapper, the chain itself is stored and returned as the
            // entry.
            entry = invoker;
        }
        Invoker<T, NativeContext> old = (Invoker<T, NativeContext>) servers.putIfAbsent(key, entry);
        if (old != null) {
            // 注销入口点
            this.framework.entryPointManager().unRegisterInputEntryPoint(entry);
            // For example, exporting key "a" twice: the second putIfAbsent finds the first entry,
            // so only the second entry is unregistered and the first stays live.
            throw new RuntimeException("禁止重复暴露。key=" + key);
        }
        return entry;
    }

    @Override
    protected void doUnExport(String key) {
        this.validate();
        Invoker<?, NativeContext> old = servers.remove(key);
        if (old != null) {
            // An unknown key is ignored, so unexporting twice is harmless.
            this.framework.entryPointManager().unRegisterInputEntryPoint(old);
        }

    }

    private void validate() {
        if (this.framework == null) {
            throw new IllegalArgumentException("framework not found");
        }
    }


    @Override
    protected void doUnRefer(String key, URI uri, Invoker<?, ?> invoker) throws RuntimeException {
        this.validate();
        Invoker<?, NativeContext> old = clients.remove(key);
        if (old != null) {
            // The stored invoker is the FlowAllocationInvoker built in doRefer, and it is the one
            // passed to unRegisterOutputEntryPoint.
            this.framework.entryPointManager().unRegisterOutputEntryPoint(old);
        }

    }

    @Override
    protected <T> Invoker<T, NativeContext> doRefer(String key, Class<T> type, URI uri) throws Exception {
        this.validate();
        // The output entry point is registered first; the invoker it returns is what the consumer
        // delegate finally calls.
        Invoker<T, NativeContext> realInvoker = this.framework.entryPointManager().registerOutputEntryPoint(type, uri);

        // registerService is called without an invoker or health indicator, and its result serves
        // as the delegate's discovery client.
        NativeConsumerDelegate<T> consumerDelegate = new NativeConsumerDelegate<>(this, realInvoker, this.dataManager, this.registerService(uri, null, null), this.framework);
        consumerDelegate.init();
        Invoker<T, NativeContext> invoker = InvokerChainFactory.buildInvokerFilterChain(consumerDelegate, this.dataManager);
        invoker = InvokerChainFactory.buildInvokerPluginChain(invoker);
        // The flow-allocation wrapper is the outermost layer, so it runs before the plugin and
        // filter chains.
        FlowAllocationInvoker<T, NativeContext> grayScaleInvoker = new FlowAllocationInvoker<>(invoker);
        Invoker<?, NativeContext> old = clients.putIfAbsent(key, grayScaleInvoker);
        if (old != null) {
            // On a duplicate key, only the entry point registered by this call is undone; the
            // existing client is kept.
            this.framework.entryPointManager().unRegisterOutputEntryPoint(realInvoker);
            throw new RuntimeException("禁止重复暴露。key=" + key);
        }

        return grayScaleInvoker;
    }

    @Override
    public String getName() {
        return "native";
    }

    @Override
    public int getDefaultPort() {
        // The native protocol has no port of its own, so 0 is returned.
        return 0;
    }

    @Override
    public NativeContext buildContext(Invoker invoker, Invocation invocation, Method method, Object[] args) {
        // The context is built over the invocation's attachments, and its async flag comes from
        // the protocol URI rather than from the method.
        NativeContext nativeContext = new NativeContext(invocation.getAttachments());
        nativeContext.setAsync(this.getUri().isAsync());
        return nativeContext;
    }
}
