/*
 * Provider-side handling of invocations that arrive over the Abus bus. Each call adds a trace mark
 * and then runs the wrapped invoker. For tracing, it sets a URI header, joins a parent span from
 * the attachments or starts a new one based on the sampling headers, and re-injects the resulting
 * span's headers. The span is then tagged with the URI data and with every attachment.
 */
package cn.com.drabevia.asdk.remoting.abus.invoker;

import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.registry.DiscoveryClient;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.sleuth.Span;
import cn.com.drabevia.asdk.remoting.abus.AbusContext;
import cn.com.drabevia.asdk.remoting.abus.AbusProtocol;
import cn.com.drabevia.asdk.remoting.protocol.invoker.SleuthInvoker;
import cn.com.drabevia.asdk.remoting.protocol.invoker.provider.ProviderDelegate;
import cn.com.drabevia.asdk.sleuth.CommonSpanTextMap;
import cn.com.drabevia.asdk.sleuth.abus.ABusSpanExtractor;
import cn.com.drabevia.asdk.sleuth.abus.ABusSpanInjector;
import cn.com.drabevia.asdk.sleuth.abus.AbusTraceKeysInjector;
import cn.com.drabevia.asdk.sleuth.sampler.AlwaysSampler;
import cn.com.drabevia.asdk.sleuth.sampler.NeverSampler;

import java.util.HashMap;
import java.util.Map;

public class AbusProviderDelegate<T>  extends ProviderDelegate<T, AbusContext>{

	public AbusProviderDelegate(AbusProtocol protocol, Invoker<T, AbusContext> invoker, IDataManager manager,
			DiscoveryClient discovery) {
		super(protocol, invoker, manager,discovery);
	}

	@Override
	protected Result _invoke(Invocation invocation, AbusContext ctx) throws RemotingException {
		// The trace mark is added before the wrapped invoker runs, so it is recorded even if that
		// invoker throws.
		ctx.addTrace("Abus invoke");
		Result result = invoker.invoke(invocation, ctx);
		return result;
	}

	@Override
	protected Span getSpanParameters(Invocation invocation,IContext ctx) {
		Span spanFromRequest = null;
		// Read before extraction, but it only matters when no parent span is found.
		boolean skip =  "0".equals(invocation.getAttachment("X-B3-Sampled"));
		// Set before extraction, so it is among the attachments tagged later. Service "acct",
		// version "1.0", scenario "query" and scenario version "2" give "acct/1.0/query/2".
		buildUriHeader(invocation);
		ABusSpanExtractor spanExtractor = new ABusSpanExtractor();
        Span parent = spanExtractor.joinTrace(new CommonSpanTextMap(invocation.getAttachments()));
        if (parent != null) {
        	if (logger.isDebugEnabled()) {
    			logger.debug("Found a parent span " + parent + " in the request");
    		}
			// Without join support, a child span with the parent's name is created. With join
			// support, the parent is reused directly.
			if (!tracer().getSleuthProperties().isSupportsJoin()) {
				spanFromRequest = tracer().createSpan(parent.getName(), parent);
			} else {
				spanFromRequest = parent;
			}
			// Tags are applied here only when the span name contains "parent".
			addTagsForParentSpan(invocation,spanFromRequest);
			tracer().continueSpan(spanFromRequest);
			// The server-receive event goes on the parent itself, and only when the parent is
			// remote.
			if (parent.isRemote()) {
				parent.logEvent("sr");
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Parent span is " + parent + "");
			}
        } else {
        	// A sampled header of "0" never samples. A flags header of "1" always samples.
        	// Otherwise the tracer's default sampler applies.
        	if (skip) {
        		spanFromRequest = tracer().createSpan(getURI().getService(), NeverSampler.INSTANCE);
			} else {
				String header = invocation.getAttachment("X-B3-Flags");
				if ("1".equals(header)) {
					spanFromRequest = tracer().createSpan(getURI().getService(), new AlwaysSampler());
				} else {
					spanFromRequest = tracer().createSpan(getURI().getService());
				}
			}
			spanFromRequest.logEvent("sr");
			 if (logger.isDebugEnabled()) {
				 logger.debug("No parent span present - creating a new span");
			 }
        }
        
		// Old span keys are removed so that the headers injected below describe the current span.
		SleuthInvoker.removeSpanParams(invocation, invocation.getAttachments(),true);
		ABusSpanInjector spanInjector = new ABusSpanInjector();
		
		Map<String,String> params = new HashMap<String,String>();
		spanInjector.inject(spanFromRequest, new CommonSpanTextMap(params));
		
		invocation.addAttachments(params);
		addTags(spanFromRequest,invocation);
		return spanFromRequest;
	}
	
	private void buildUriHeader(Invocation invocation) {
		invocation.setAttachment("X-Span-Uri", invocation.getService()
				+"/"+invocation.getVersion()
				+"/"+invocation.getScenario()
				+"/"+invocation.getScenarioVersion());
	}

	protected void addTagsForParentSpan(Invocation invocation,Span spanFromRequest) {
		// A plain substring check on the span name.
		if (spanFromRequest.getName().contains("parent")) {
			addTags(spanFromRequest,invocation);
		}
	}
	
	protected void addTags(Span span, Invocation invocation) {
		AbusTraceKeysInjector abusTraceKeysInjector = new AbusTraceKeysInjector(tracer(), tracer().getTraceKeys());
		abusTraceKeysInjector.addTags(span,
				SleuthInvoker.getUrl("abus",getURI().getHost(),getURI().getPort(),invocation.getScenario()),
				getURI().getHost(),
				invocation.getScenario());
		// Every attachment, including the span headers and X-Span-Uri, becomes a tag named prefix
		// plus lowercased key; for example, "X-B3-Flags" becomes the prefix followed by
		// "x-b3-flags".
		for (String name : invocation.getAttachments().keySet()) {
			String value = invocation.getAttachment(name);
			String key = tracer().getTraceKeys().getAbus().getPrefix()+name.toLowerCase();
			abusTraceKeysInjector.tagSpan(span, key, value);
		}
    }

}
