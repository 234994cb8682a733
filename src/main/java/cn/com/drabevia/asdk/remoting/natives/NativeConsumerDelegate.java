/*
 * Consumer-side delegate for the native protocol. It wires NativeBalanceInvoker into the base
 * consumer flow, builds the client span for each call, and rewrites the invocation's trace
 * attachments so the outgoing call carries the new span. It maps discovered URIs to
 * NativeServerInstance and back. When an instance is removed, it forwards the URI to the
 * framework's deactivation callback. NativeProtocol.doRefer creates it and calls init before
 * wrapping it in filter and plugin chains.
 */
package cn.com.drabevia.asdk.remoting.natives;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.registry.DiscoveryClient;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.Protocol;
import cn.com.drabevia.asdk.core.remoting.loadbalance.ServerInstance;
import cn.com.drabevia.asdk.core.sleuth.Span;
import cn.com.drabevia.asdk.remoting.ConsumerContext;
import cn.com.drabevia.asdk.remoting.protocol.invoker.SleuthInvoker;
import cn.com.drabevia.asdk.remoting.protocol.invoker.consumer.ConsumerDelegate;
import cn.com.drabevia.asdk.sleuth.CommonSpanTextMap;
import cn.com.drabevia.asdk.sleuth.abus.ABusSpanExtractor;
import cn.com.drabevia.asdk.sleuth.abus.ABusSpanInjector;
import cn.com.drabevia.asdk.sleuth.natives.NativeTraceKeysInjector;

import java.util.HashMap;
import java.util.Map;

public class NativeConsumerDelegate<T> extends ConsumerDelegate<T, NativeContext, NativeServerInstance> {

    private final NativeProtocol protocol;
    private final Framework framework;

    /**
     * The balance invoker is fixed to NativeBalanceInvoker, so every balanced call sets the
     * context target before reaching the wrapped invoker.
     */
    public NativeConsumerDelegate(NativeProtocol protocol, Invoker invoker, IDataManager manager, DiscoveryClient discovery, Framework framework) {
        super(invoker, new NativeBalanceInvoker<T>(), manager, discovery);
        this.protocol = protocol;
        this.framework = framework;
    }


    @Override
    protected NativeContext createContext(Invocation invocation) {
        // Any caller of this method gets an UnsupportedOperationException; native contexts are
        // built by NativeProtocol.buildContext instead.
        throw new UnsupportedOperationException("not supported");
    }


    @Override
    protected Span initSpanParameters(Invocation invocation, NativeContext ctx) {
        String spanName = invocation.getScenario();
        // An upstream span is read from the incoming attachments in ABus format; when one is
        // found, it becomes the tracer's current span before the client span is created.
        Span parent = new ABusSpanExtractor().joinTrace(new CommonSpanTextMap(invocation.getAttachments()));
        if (parent != null)
            tracer().setCurrentSpan(parent);
        // The span is named after the scenario and gets its trace and span ids from the thread's
        // ConsumerContext.
        Span newSpan = tracer().createSpan(spanName, ConsumerContext.getContext().getTraceId(), ConsumerContext.getContext().getSpnId());

        // 清除 span 的参数
        SleuthInvoker.removeSpanParams(invocation, invocation.getAttachments(), false);
        // 生成新的参数
        ABusSpanInjector spanInjector = new ABusSpanInjector();
        Map<String, String> params = new HashMap<>();
        spanInjector.inject(newSpan, new CommonSpanTextMap(params));
        // The new span's ids replace the old ones in the attachments, so the provider side joins
        // this client span rather than its parent.
        invocation.addAttachments(params);

        this.addTags(invocation);
        // The "cs" event marks the client send on the new span, after its attachments and tags are
        // in place.
        newSpan.logEvent("cs");

        return newSpan;
    }

    private void addTags(Invocation invocation) {
        NativeTraceKeysInjector traceKeysInjector = new NativeTraceKeysInjector(tracer(), tracer().getTraceKeys());
        // The URL tag is built from the "native" scheme, this delegate's host and port, and the
        // scenario; the attachments are passed along so they can be tagged too.
        traceKeysInjector.addTags(SleuthInvoker.getUrl("native", getURI().getHost(), getURI().getPort(), invocation.getScenario()), getURI().getHost(), invocation.getScenario(), invocation.getAttachments());
    }


    @Override
    public Protocol protocol() {
        return this.protocol;
    }


    @Override
    public <V extends ServerInstance> V transfer(String serviceid, URI instance, Class<V> server) {
        // The requested class is not consulted; the result is always a NativeServerInstance cast
        // to V.
        return (V)new NativeServerInstance(serviceid, instance);
    }


    @Override
    public URI transfer(String serviceid, ServerInstance instance) {
        return instance.uri();
    }

    @Override
    public void remove(ServerInstance instance) {
        // When the framework supplies no callback, removal does nothing here; otherwise the
        // instance's URI is handed to deactivate.
        if (this.framework.instanceCallback() != null)
            this.framework.instanceCallback().deactivate(instance.uri());
    }
}
