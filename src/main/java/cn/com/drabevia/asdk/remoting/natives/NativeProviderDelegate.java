/*
 * Provider-side delegate for native calls. It tags the context trace and passes each call to the
 * wrapped invoker. It also builds the server span from the incoming attachments: it joins or
 * creates a span, logs the server receive, replaces the span attachments with the new span's ids,
 * and tags the span with every attachment. NativeProtocol.doExport creates it, wraps it in filter
 * and plugin chains, and then sets its discovery client and health indicator.
 */
package cn.com.drabevia.asdk.remoting.natives;

import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.registry.DiscoveryClient;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.Protocol;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.sleuth.Span;
import cn.com.drabevia.asdk.remoting.protocol.invoker.SleuthInvoker;
import cn.com.drabevia.asdk.remoting.protocol.invoker.provider.ProviderDelegate;
import cn.com.drabevia.asdk.sleuth.CommonSpanTextMap;
import cn.com.drabevia.asdk.sleuth.natives.NativeSpanExtractor;
import cn.com.drabevia.asdk.sleuth.natives.NativeSpanInjector;
import cn.com.drabevia.asdk.sleuth.natives.NativeTraceKeysInjector;
import cn.com.drabevia.asdk.sleuth.sampler.AlwaysSampler;
import cn.com.drabevia.asdk.sleuth.sampler.NeverSampler;

import java.util.HashMap;
import java.util.Map;

public class NativeProviderDelegate<T> extends ProviderDelegate<T, NativeContext> {
    public NativeProviderDelegate(Protocol<NativeContext> protocol, Invoker<T, NativeContext> invoker, IDataManager manager, DiscoveryClient discovery) {
        super(protocol, invoker, manager, discovery);
    }

    @Override
    protected Result _invoke(Invocation invocation, NativeContext ctx) throws RemotingException {
        ctx.addTrace("Native invoke");
        return invoker.invoke(invocation, ctx);
    }


    @Override
    protected Span getSpanParameters(Invocation invocation, IContext ctx) {
        Span spanFromRequest = null;
        // A sampled flag of "0" only matters when no parent span is found; it then forces a span
        // that is never sampled.
        boolean skip = "0".equals(invocation.getAttachment("X-B3-Sampled"));

        // The URI header is added before tagging, so it also appears among the tagged attachments.
        this.buildUriHeader(invocation);

        NativeSpanExtractor spanExtractor = new NativeSpanExtractor();
        Span parent = spanExtractor.joinTrace(new CommonSpanTextMap(invocation.getAttachments()));
        if (parent != null) {
            if (logger.isDebugEnabled())
                logger.debug("Found a parent span " + parent + " in the request");
            if (!tracer().getSleuthProperties().isSupportsJoin()) {
                // Without join support, the server gets its own child span named like the parent;
                // with it, the parent span is reused as-is.
                spanFromRequest = tracer().createSpan(parent.getName(), parent);
            } else {
                spanFromRequest = parent;
            }

            this.addTagsForParentSpan(invocation, spanFromRequest);
            tracer().continueSpan(spanFromRequest);
            // The "sr" event goes on the parent; when join is supported, that is the same span
            // that is returned.
            if (parent.isRemote()) {
                parent.logEvent("sr");
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Parent span is " + parent + "");
            }
        } else {
            if (skip) {
                spanFromRequest = tracer().createSpan(this.getURI().getService(), NeverSampler.INSTANCE);
            } else {
                String header = invocation.getAttachment("X-B3-Flags");
                // With no parent and sampling not disabled, a flags value of "1" forces sampling;
                // any other value uses the tracer's default sampler.
                if ("1".equals(header)) {
                    spanFromRequest = tracer().createSpan(this.getURI().getService(), new AlwaysSampler());
                } else {
                    spanFromRequest = tracer().createSpan(this.getURI().getService());
                }
            }
            spanFromRequest.logEvent("sr");
            if (logger.isDebugEnabled()) {
                logger.debug("No parent span present - creating a new span");
            }
        }

        // 清除 span 的参数
        SleuthInvoker.removeSpanParams(invocation, invocation.getAttachments(), true);
        // 生成新的参数
        NativeSpanInjector spanInjector = new NativeSpanInjector();
        Map<String, String> params = new HashMap<>();
        // Clearing before injection leaves only this span's ids in the attachments for anything
        // downstream in the chain.
        spanInjector.inject(spanFromRequest, new CommonSpanTextMap(params));
        invocation.addAttachments(params);

        this.addTags(spanFromRequest, invocation);
        return spanFromRequest;
    }

    private void buildUriHeader(Invocation invocation) {
        // For example, service "order", version "1.0", scenario "create" and scenario version "2"
        // give "order/1.0/create/2".
        invocation.setAttachment("X-Span-Uri", new StringBuilder().append(invocation.getService())
                .append("/").append(invocation.getVersion()).append("/")
                .append(invocation.getScenario()).append("/")
                .append(invocation.getScenarioVersion()).toString());
    }

    private void addTagsForParentSpan(Invocation invocation, Span spanFromRequest) {
        // Only spans whose name contains "parent" are tagged here; such a span is tagged again by
        // addTags at the end of getSpanParameters.
        if (spanFromRequest.getName().contains("parent")) {
            this.addTags(spanFromRequest, invocation);
        }
    }

    protected void addTags(Span span, Invocation invocation) {
        NativeTraceKeysInjector traceKeysInjector = new NativeTraceKeysInjector(tracer(), tracer().getTraceKeys());
        // The URL tag uses the "native" scheme with this delegate's host, port and scenario.
        traceKeysInjector.addTags(span, SleuthInvoker.getUrl("native", getURI().getHost(), getURI().getPort(), invocation.getScenario()), getURI().getHost(), invocation.getScenario());

        for (String name : invocation.getAttachments().keySet()) {
            String value = invocation.getAttachment(name);
            // Each attachment becomes a tag named by the native prefix plus the lowercased key;
            // for example, "X-Span-Uri" becomes the prefix followed by "x-span-uri".
            String key = tracer().getTraceKeys().getNative().getPrefix() + name.toLowerCase();
            traceKeysInjector.tagSpan(span, key, value);
        }
    }
}
