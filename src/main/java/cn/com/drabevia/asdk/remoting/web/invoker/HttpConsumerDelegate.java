/*
 * Builds the consumer side of HTTP remote calls. The constructor gives the base delegate an
 * HttpInvoker, which performs the request, and an HttpBalanceInvoker. The hooks below then fill
 * each call's HttpContext before it is sent. prepare picks the request handler for the
 * invocation's scenario and resets per-thread template parameters. initSpanParameters opens a
 * client tracing span, joins any parent span found in the attachments, and writes the new span's
 * keys back into the attachments. The two transfer methods convert between discovered URIs and
 * TargetRibbonServer instances, so a balancer can pick a server and the chosen URI can be read
 * back from it.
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
import cn.com.drabevia.asdk.http.client.feign.RequestTemplateFactory;
import cn.com.drabevia.asdk.remoting.ConsumerContext;
import cn.com.drabevia.asdk.remoting.loadbalance.ribbon.RibbonServerInstance;
import cn.com.drabevia.asdk.remoting.protocol.invoker.SleuthInvoker;
import cn.com.drabevia.asdk.remoting.protocol.invoker.consumer.ConsumerDelegate;
import cn.com.drabevia.asdk.remoting.web.HttpContext;
import cn.com.drabevia.asdk.remoting.web.HttpProtocol;
import cn.com.drabevia.asdk.remoting.web.client.FeignHelper;
import cn.com.drabevia.asdk.sleuth.CommonSpanTextMap;
import cn.com.drabevia.asdk.sleuth.http.HttpSpanExtractor;
import cn.com.drabevia.asdk.sleuth.http.HttpSpanInjector;
import cn.com.drabevia.asdk.sleuth.http.HttpTraceKeysInjector;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 
 * <p>Title:HttpConsumerDelegate </p>
 * <p>Description: </p>
 *
 * @param <T>
 */
public class HttpConsumerDelegate<T> extends ConsumerDelegate<T, HttpContext, TargetRibbonServer> {

	private final HttpProtocol protocol;
	protected final FeignHelper helper;

	/**
	 * 
	 * @param protocol
	 * @param helper
	 * @param type
	 * @param uri
	 * @param dataManager
	 * @param discovery
	 */
	public HttpConsumerDelegate(HttpProtocol protocol, FeignHelper helper, Class<T> type, URI uri,
			IDataManager dataManager, DiscoveryClient discovery) {

		// The invoker gets a null attachment map. Per-call headers come from the invocation
		// instead, when HttpInvoker.invoke builds them.
		super(new HttpInvoker<T>(helper, protocol, type, uri, null, dataManager, discovery),
				new HttpBalanceInvoker<T>(), dataManager, discovery);
		this.protocol = protocol;
		this.helper = helper;
	}

	/**
	 * 
	 * init
	 *
	 */
	@Override
	public void init() throws RemotingException {
		super.init();

		// For a lazy URI, init stops right after the base initialisation.
		if (getURI().isLazy()) {
			return;
		}

	}

	/**
	 * 
	 * prepare
	 * @param invocation
	 * @param ctx
	 * @throws RemotingException
	 */
	@Override
	protected void prepare(Invocation invocation, HttpContext ctx) throws RemotingException {

		String scenariosCode = invocation.getScenario();

		try {
			// helper.find resolves the scenario code to a request handler. If no method matches,
			// the NoSuchMethodException is rethrown below as a RemotingException, so the call is
			// never sent.
			ctx.setHandler(helper.find(scenariosCode));
			
			// Removing first discards whatever an earlier call on this thread stored. Only this
			// invocation's service and scenario are then present for the request template.
			RequestTemplateFactory.dynamicParam.remove();
			RequestTemplateFactory.dynamicParam.get().put("service", invocation.getService());
			RequestTemplateFactory.dynamicParam.get().put("scenario", invocation.getScenario());
		} catch (NoSuchMethodException e) {
			throw new RemotingException(e);
		}

	}

	/**
	 * 
	 * toTarget
	 * @param uri
	 * @return
	 */
	private Target toTarget(URI uri) {

		return new Target(uri);
	}

	/**
	 * 
	 * protocol
	 * @return
	 */
	@Override
	public Protocol<HttpContext> protocol() {
		return protocol;
	}

	/**
	 * 
	 * createContext
	 * @param invocation
	 * @return
	 */
	@Override
	protected HttpContext createContext(Invocation invocation) {
		// Each call gets its own context, starting with an empty header map.
		return new HttpContext(new HashMap<String, String>());
	}

	@Override
	protected Span initSpanParameters(Invocation invocation, HttpContext ctx) {
		
		// Start a span. If there was a span present in this request's headers, it
		// will be the parent of the new span.
		String spanName = invocation.getScenario();
		
		// The extractor is built with a pattern of paths such as /health, /metrics and static file
		// suffixes. HttpProviderDelegate uses the same pattern.
		HttpSpanExtractor spanExtractor = new HttpSpanExtractor(
				Pattern.compile("/api-docs.*|/autoconfig|/configprops|/dump|/health|/info|/metrics.*|"
						+ "/mappings|/traces|/swagger.*|.*\\.png|.*\\.css|.*\\.js|.*\\.html|/favicon.ico|/hystrix.stream|" + "/application/.*"));
		Span parent = spanExtractor.joinTrace(new CommonSpanTextMap(invocation.getAttachments()));
		
		// A parent span carried in the attachments becomes the tracer's current span, so the span
		// created next starts with it as current.
		if (parent != null) {
			tracer().setCurrentSpan(parent);
        }
		
	    // The trace id and span id come from this thread's ConsumerContext, not from the parent
	    // extracted above.
	    Span newSpan =  tracer().createSpan(spanName,ConsumerContext.getContext().getTraceId(),ConsumerContext.getContext().getSpnId());
		
		
		// Remove all stale spans
		SleuthInvoker.removeSpanParams(invocation, invocation.getAttachments(), false);

		// After stale span keys are removed, the new span's keys are injected into a fresh map.
		// That map is added to the attachments, which HttpInvoker later turns into request
		// headers.
		HttpSpanInjector spanInjector = new HttpSpanInjector();
		Map<String, String> params = new HashMap<String, String>();
		spanInjector.inject(newSpan, new CommonSpanTextMap(params));
		invocation.addAttachments(params);

		addTags(invocation,ctx);

		// "cs" is logged on the span before it is handed back to the caller.
		newSpan.logEvent("cs");
		if (logger.isDebugEnabled()) {
			logger.debug("Starting new client span [" + newSpan + "]");
		}
		return newSpan;
	}
	
	private void addTags(Invocation invocation,HttpContext ctx) {
		
		HttpTraceKeysInjector httpTraceKeysInjector=new HttpTraceKeysInjector(tracer(), tracer().getTraceKeys());
		
		// The URL tag uses this delegate's own URI host and port plus the scenario, not the target
		// that the balancer selects later.
		String url=SleuthInvoker.getUrl("http", getURI().getHost(), getURI().getPort(),invocation.getScenario());
		httpTraceKeysInjector.addRequestTags(url, getURI().getHost(), invocation.getScenario(), ctx.getMethod(),invocation.getAttachments());
		
	}
	
	/**
	 * 
	 * getURIFromDevice
	 * @param logicDevice
	 * @return
	 */
	protected URI getURIFromDevice(Target logicDevice) {

		return logicDevice.getUri();
	}

	/**
	 * 
	 * transfer
	 * @param serviceid
	 * @param instance
	 * @param server
	 * @return
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <V extends ServerInstance> V transfer(String serviceid, URI instance, Class<V> server) {
		// Only a request for RibbonServerInstance is answered; any other server type gets null.
		// The returned TargetRibbonServer holds a Target that also carries the derived
		// java.net.URI.
		if (server != RibbonServerInstance.class) {
			return null;
		}

		return (V) new TargetRibbonServer(serviceid, toTarget(instance));
	}

	/**
	 * 
	 * transfer
	 * @param instance
	 * @return
	 */
	@Override
	public URI transfer(String serviceid, ServerInstance instance) {
		// The instance must be one made by the transfer above. Any other ServerInstance type fails
		// the cast with ClassCastException.
		return getURIFromDevice(((TargetRibbonServer) instance).target());
	}

	/**
	 * Removing a server instance leaves this delegate unchanged.
	 */
	@Override
	public void remove(ServerInstance instance) {

	}
}
