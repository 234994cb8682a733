/*
 * Couples GenericHttpInvoker, which sends the call through GenericRestOperations, with
 * HttpBalanceInvoker, which places the chosen server on the HttpContext. It converts between
 * discovered instance URIs and TargetRibbonServer for Ribbon load balancing and creates a fresh
 * HttpContext for each invocation. It also opens a client tracing span, whose headers travel to
 * the server as invocation attachments.
 */
package cn.com.drabevia.asdk.remoting.web.invoker;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.registry.DiscoveryClient;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Protocol;
import cn.com.drabevia.asdk.core.remoting.loadbalance.ServerInstance;
import cn.com.drabevia.asdk.core.sleuth.Span;
import cn.com.drabevia.asdk.remoting.ConsumerContext;
import cn.com.drabevia.asdk.remoting.loadbalance.ribbon.RibbonServerInstance;
import cn.com.drabevia.asdk.remoting.protocol.invoker.SleuthInvoker;
import cn.com.drabevia.asdk.remoting.protocol.invoker.consumer.ConsumerDelegate;
import cn.com.drabevia.asdk.remoting.web.HttpContext;
import cn.com.drabevia.asdk.remoting.web.HttpProtocol;
import cn.com.drabevia.asdk.remoting.web.client.GenericRestOperations;
import cn.com.drabevia.asdk.sleuth.CommonSpanTextMap;
import cn.com.drabevia.asdk.sleuth.http.HttpSpanExtractor;
import cn.com.drabevia.asdk.sleuth.http.HttpSpanInjector;
import cn.com.drabevia.asdk.sleuth.http.HttpTraceKeysInjector;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class GenericHttpConsumerDelegate<T> extends ConsumerDelegate<T, HttpContext, TargetRibbonServer> {

	private final HttpProtocol protocol;

	public GenericHttpConsumerDelegate(HttpProtocol protocol, GenericRestOperations operations, Class<T> type,
			URI uri, IDataManager manager, DiscoveryClient discovery) {
		// The invoker gets a null attachment map. The balance invoker sets the target on each
		// call.
		super(new GenericHttpInvoker<T>(operations, protocol, type, uri, null, manager, discovery),
				new HttpBalanceInvoker<T>(), manager, discovery);
		this.protocol = protocol;

	}

	@Override
	public void init() throws RemotingException {
		super.init();
		if (this.getURI().isLazy()) {
			return;
		}
	}

	private Target toTarget(URI uri) {
		return new Target(uri);
	}

	@Override
	public Protocol<HttpContext> protocol() {

		return this.protocol;
	}

	@Override
	protected HttpContext createContext(Invocation invocation) {

		// Each invocation gets its own context backed by a new empty map. HttpBalanceInvoker sets
		// the target on it later.
		return new HttpContext(new HashMap<>());
	}

	@Override
	protected Span initSpanParameters(Invocation invocation, HttpContext ctx) {
		String spanName = invocation.getScenario();
		Span parent = null;
		// joinTrace reads any upstream span from the invocation's attachments. When one is found
		// it becomes the current span, so the new client span is created under it.
		parent = new HttpSpanExtractor(
				Pattern.compile("/api-docs.*|/autoconfig|/configprops|/dump|/health|/info|/metrics.*"
						+ "|/mappings|/traces|/swagger.*|.*\\.png|.*\\.css|.*\\.js|.*\\.html|"
						+ "/favicon.ico|/hystrix.stream|/application/.*"))
				.joinTrace(new CommonSpanTextMap(invocation.getAttachments()));
		if (parent != null) {
			tracer().setCurrentSpan(parent);
		}
		Span newSpan = tracer().createSpan(spanName, ConsumerContext.getContext().getTraceId(),
				ConsumerContext.getContext().getSpnId());
		// Span parameters are cleared from the attachments before the new span is injected into a
		// fresh map and added back as attachments.
		SleuthInvoker.removeSpanParams(invocation, invocation.getAttachments(), false);
		HttpSpanInjector spanInjector = new HttpSpanInjector();
		Map<String, String> params = new HashMap<String, String>();
		spanInjector.inject(newSpan, new CommonSpanTextMap(params));
		invocation.addAttachments(params);
		addTags(invocation);
		// "cs" marks the client-send moment on the span.
		newSpan.logEvent("cs");
		if (logger.isDebugEnabled()) {
			logger.debug("Starting new client span [" + newSpan + "]");
		}
		return newSpan;
	}

	private void addTags(Invocation invocation) {
		HttpTraceKeysInjector httpTraceKeysInjector = new HttpTraceKeysInjector(tracer(), tracer().getTraceKeys());
		// The tags use the URI host and the scenario as the path. The method is always recorded as
		// "GET", whatever the real request uses.
		httpTraceKeysInjector.addRequestTags("url", this.getURI().getHost(), invocation.getScenario(), "GET",
				invocation.getAttachments());
	}

	protected URI getURIFromDevice(Target logicDevice) {
		return logicDevice.getUri();
	}

	@Override
	public <V extends ServerInstance> V transfer(String serviceid, URI instance, Class<V> server) {
		// Only the Ribbon server type is supported. Any other class gives null.
		if (server != RibbonServerInstance.class) {
			return null;
		}
		return (V) new TargetRibbonServer(serviceid, toTarget(instance));
	}

	@Override
	public URI transfer(String serviceid, ServerInstance instance) {
		// Assumes the instance came from the transfer above. Any other ServerInstance type throws
		// ClassCastException.
		return getURIFromDevice(((TargetRibbonServer) instance).target());
	}

	@Override
	public void remove(ServerInstance instance) {
	}
}
