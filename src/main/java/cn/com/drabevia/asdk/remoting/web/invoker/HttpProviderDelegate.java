/*
 * Handles the provider side of HTTP calls. _invoke records a trace note and forwards the
 * invocation to the wrapped invoker. getSpanParameters opens the server span for the incoming
 * call. It continues a parent span found in the attachments, or starts a new span whose sampling
 * follows the X-B3-Sampled and X-B3-Flags attachments. It then replaces stale span keys in the
 * attachments with the new span's keys. addTags tags that span with a URL built from the service
 * URI and with one tag per attachment.
 */
package cn.com.drabevia.asdk.remoting.web.invoker;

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
import cn.com.drabevia.asdk.remoting.web.HttpContext;
import cn.com.drabevia.asdk.sleuth.CommonSpanTextMap;
import cn.com.drabevia.asdk.sleuth.http.HttpSpanExtractor;
import cn.com.drabevia.asdk.sleuth.http.HttpSpanInjector;
import cn.com.drabevia.asdk.sleuth.http.HttpTraceKeysInjector;
import cn.com.drabevia.asdk.sleuth.sampler.AlwaysSampler;
import cn.com.drabevia.asdk.sleuth.sampler.NeverSampler;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 
 * <p>
 * Title:HttpProviderDelegate
 * </p>
 * <p>
 * Description:
 * </p>
 *
 * @param <T>
 */
public class HttpProviderDelegate<T> extends ProviderDelegate<T, HttpContext> {

	public HttpProviderDelegate(Protocol<HttpContext> protocol, Invoker<T, HttpContext> invoker, IDataManager dataManager, DiscoveryClient discovery) {
		super(protocol, invoker, dataManager, discovery);
	}

	/**
	 * 
	 * _invoke
	 * 
	 * @param invocation
	 * @param ctx
	 * @return
	 * @throws RemotingException
	 */
	@Override
	protected Result _invoke(Invocation invocation, HttpContext ctx) throws RemotingException {
		// The note is added before the call, so it is present even when the invoker throws; its
		// exceptions propagate unchanged.
		ctx.addTrace("Http invoke");
		Result result = invoker.invoke(invocation, ctx);
		return result;
	}

	/**
	 * 
	 * getSpanParameters
	 * @param invocation
	 * @param ctx
	 * @return
	 */
	@Override
	protected Span getSpanParameters(Invocation invocation, IContext ctx) {
		
		Span spanFromRequest = null;
		// skip is true only when X-B3-Sampled is exactly "0"; a missing or any other value leaves
		// it false. It is read only when no parent span is found.
		boolean skip = "0".equals(invocation.getAttachment("X-B3-Sampled")); 
		HttpSpanExtractor spanExtractor = new HttpSpanExtractor(
				Pattern.compile("/api-docs.*|/autoconfig|/configprops|/dump|/health|/info|/metrics.*|"
						+ "/mappings|/traces|/swagger.*|.*\\.png|.*\\.css|.*\\.js|.*\\.html|/favicon.ico|/hystrix.stream|" + "/application/.*"));
		Span parent = spanExtractor.joinTrace(new CommonSpanTextMap(invocation.getAttachments()));

		if (parent != null) {
			// TODO: Deal with baggage
			if (logger.isDebugEnabled()) {
				logger.debug("Found a parent span " + parent + " in the request");
			}
			// If the tracer does not support joining, a child span with the parent's name is
			// created. Otherwise the parent itself serves as the server span.
			if (!tracer().getSleuthProperties().isSupportsJoin()) {
				spanFromRequest = tracer().createSpan(parent.getName(), parent);
			} else {
				spanFromRequest = parent;
			}
			// add tags which state e.g. the http url, etc.
			// RPC kind can already be set
			addTagsForParentSpan(invocation, spanFromRequest, (HttpContext) ctx);
			tracer().continueSpan(spanFromRequest);
			// "sr" is logged on the parent only when the parent is remote, even when a separate
			// child span was created above.
			if (parent.isRemote()) {
				parent.logEvent("sr");
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Parent span is " + parent + "");
			}
		} else {
			// Sampling is chosen in order. X-B3-Sampled "0" forces the never sampler; otherwise
			// X-B3-Flags "1" forces the always sampler; otherwise the tracer's default applies.
			// The span is named after this delegate's URI service.
			if (skip) {
				spanFromRequest = tracer().createSpan(getURI().getService(), NeverSampler.INSTANCE);
			} else {
				String header=invocation.getAttachment("X-B3-Flags");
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
		
		// Remove all stale spans
		SleuthInvoker.removeSpanParams(invocation, invocation.getAttachments(), true);

		// Stale span keys were just removed, with true here where the consumer passes false. The
		// new span's keys are then injected and added to the attachments.
		HttpSpanInjector spanInjector = new HttpSpanInjector();
		Map<String, String> params = new HashMap<String, String>();
		spanInjector.inject(spanFromRequest, new CommonSpanTextMap(params));
		invocation.addAttachments(params);

		addTags(spanFromRequest, invocation,(HttpContext) ctx);
		
		return spanFromRequest;
	}
	
	protected void addTagsForParentSpan(Invocation invocation, Span newSpan, HttpContext ctx) {
		// The check is a substring match, so a span named "my-parent-call" gets tagged.
		if (newSpan.getName().contains("parent")) {
			addTags(newSpan, invocation, ctx);
		}
	}
	
	protected void addTags(Span span, Invocation invocation, HttpContext ctx) {
		
		HttpTraceKeysInjector httpTraceKeysInjector=new HttpTraceKeysInjector(tracer(), tracer().getTraceKeys());
		String url=SleuthInvoker.getUrl("http", getURI().getHost(), getURI().getPort(),invocation.getScenario());
		httpTraceKeysInjector.addRequestTags(span, url, getURI().getHost(), invocation.getScenario(), ctx.getMethod());

		// Each attachment, including the span keys injected above, becomes a tag whose key is the
		// configured HTTP prefix plus the lowercased name. For example, prefix "http." with
		// "X-B3-TraceId" gives "http.x-b3-traceid".
		for (String name :invocation.getAttachments().keySet()) {
			String value = invocation.getAttachment(name);
			String key = tracer().getTraceKeys().getHttp().getPrefix() + name.toLowerCase();
			httpTraceKeysInjector.tagSpan(span, key, value);
		}
	
	}
}
