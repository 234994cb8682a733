/*
 * Server side of ATG calls, built on ProviderDelegate: _invoke adds a trace marker and forwards to
 * the wrapped invoker. getSpanParameters builds the server span from the request attachments. It
 * adds an X-Span-Uri header, joins a parent span or creates a new one with a sampler picked from
 * the B3 headers, swaps the span attachments for the new span's, and tags the span with every
 * remaining attachment.
 */
package cn.com.drabevia.asdk.remoting.atg.invoker;

import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.registry.DiscoveryClient;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.sleuth.Span;
import cn.com.drabevia.asdk.remoting.atg.AtgContext;
import cn.com.drabevia.asdk.remoting.atg.AtgProtocol;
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

public class AtgProviderDelegate<T>
		extends ProviderDelegate<T, AtgContext> {

	public AtgProviderDelegate(AtgProtocol protocol,Invoker<T, AtgContext> invoker, IDataManager manager,DiscoveryClient discovery) {
		super(protocol, invoker, manager,discovery);
	}
	
	protected Result _invoke(Invocation invocation, AtgContext ctx) throws RemotingException {
		ctx.addTrace("Atg invoke");
		Result result = invoker.invoke(invocation, ctx);
		return result;
	}
	
	@Override
	protected Span getSpanParameters(Invocation invocation, IContext ctx) {
		Span spanFromRequest = null;
		// Read before any attachments are rewritten; "0" means the caller asked not to sample.
		boolean skip = "0".equals(invocation.getAttachment("X-B3-Sampled"));
		// The header is added before tagging, so it too becomes a span tag; for example, service
		// "acct", version "1.0", scenario "query" and scenario version "2" give
		// "acct/1.0/query/2".
		buildUriHeader(invocation);
		ABusSpanExtractor spanExtractor = new ABusSpanExtractor();
		Span parent = spanExtractor.joinTrace(new CommonSpanTextMap(invocation.getAttachments()));
		if(parent != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Found a parent span " +parent + " " +
						"in the request");
			}
			// When joining is not supported, a child span named after the parent is created;
			// otherwise the parent span itself is reused.
			if(!tracer().getSleuthProperties().isSupportsJoin()) {
				spanFromRequest = tracer().createSpan(parent.getName(), parent);
			}
			else {
				spanFromRequest = parent;
			}
			addTagsForParentSpan(invocation, spanFromRequest);
			tracer().continueSpan(spanFromRequest);
			// Server receive ("sr") is logged on the parent only when it came from a remote
			// process.
			if(parent.isRemote()){
				parent.logEvent("sr");
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Parent span is " + parent + "");
			}
		} else {
			// With no parent, "0" sampling forces NeverSampler, an X-B3-Flags value of "1" forces
			// AlwaysSampler, and any other case uses the tracer's default sampler.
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
		// The incoming span headers are removed and replaced by the new span's, so later consumers
		// of the attachments see this span.
		SleuthInvoker.removeSpanParams(invocation, invocation.getAttachments(), true);
		ABusSpanInjector spanInjector = new ABusSpanInjector();
		Map<String, String> params = new HashMap<String, String>();
		spanInjector.inject(spanFromRequest, new CommonSpanTextMap(params));
		invocation.addAttachments(params);
		addTags(spanFromRequest, invocation);
		return spanFromRequest;
	}
	
	private void buildUriHeader(Invocation invocation) {
		invocation.setAttachment("X-Span-Uri", 
				invocation.getService() + "/" + 
						invocation.getVersion() + "/" + 
						invocation.getScenario() + "/" + 
						invocation.getScenarioVersion());
	}
	
	protected void addTagsForParentSpan(Invocation invocation, Span spanFromRequest) {
		// Only parent spans whose name contains "parent" get tagged here.
		if (spanFromRequest.getName().contains("parent")) {
			addTags(spanFromRequest, invocation);
		}
	}

	protected void addTags(Span span, Invocation invocation) {
		AbusTraceKeysInjector abusTraceKeysInjector = new AbusTraceKeysInjector(tracer(), tracer().getTraceKeys());
		abusTraceKeysInjector.addTags(span, SleuthInvoker.getUrl("atg", getURI().getHost(),
				getURI().getPort(), invocation.getScenario()), getURI().getHost(), invocation.getScenario());
		// Each attachment becomes a tag whose key is the Abus prefix plus the lowercased name; for
		// example, "X-Span-Uri" becomes prefix + "x-span-uri".
		for (String name : invocation.getAttachments().keySet()) {
			String value = invocation.getAttachment(name);
			String key = tracer().getTraceKeys().getAbus().getPrefix() + name.toLowerCase();
			abusTraceKeysInjector.tagSpan(span, key, value);
		}
	}
}
