/*
 * Implements an HTTP remoting protocol that exposes provider invokers on embedded servers and
 * builds consumer invokers for plain and generic calls. On export, doExport starts a
 * DynamicServer, wraps the invoker in the filter and plugin chains and a ServerEntryPoint that
 * maps its routes, registers the service and records the server by key; doUnExport destroys it. On
 * refer, doRefer picks one of three consumer paths, each caching its client helper under a derived
 * key that doUnRefer later uses to release it. resolveInvocation and buildContext turn a proxied
 * method call into the invocation and context that flow through those chains.
 */
package cn.com.drabevia.asdk.remoting.web;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.Environments;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.annotation.Scenario;
import cn.com.drabevia.asdk.common.annotation.Service;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.common.spring.util.concurrent.ListenableFuture;
import cn.com.drabevia.asdk.common.util.SSLHelper;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.core.registry.health.HealthIndicator;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.InvokerChainFactory;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.remoting.result.DefaultResult;
import org.springframework.web.client.ResourceAccessException;
import cn.com.drabevia.asdk.http.server.web.support.netty.JdkSslContext;
import cn.com.drabevia.asdk.remoting.ConsumerContext;
import cn.com.drabevia.asdk.remoting.MessageListener;
import cn.com.drabevia.asdk.remoting.ResultEventType;
import cn.com.drabevia.asdk.remoting.loadbalance.InstanceAliveChecker;
import cn.com.drabevia.asdk.remoting.protocol.DefaultProtocol;
import cn.com.drabevia.asdk.remoting.protocol.invoker.InvokerWrapper;
import cn.com.drabevia.asdk.remoting.protocol.invoker.consumer.FlowAllocationInvoker;
import cn.com.drabevia.asdk.remoting.protocol.invoker.loadbalancer.RetryableException;
import cn.com.drabevia.asdk.remoting.web.client.AfeGenericReference;
import cn.com.drabevia.asdk.remoting.web.client.FeignHelper;
import cn.com.drabevia.asdk.remoting.web.client.GenericRestOperations;
import cn.com.drabevia.asdk.remoting.web.client.GenericRestOperationsImpl;
import cn.com.drabevia.asdk.remoting.web.client.HttpInvokeMetadata;
import cn.com.drabevia.asdk.remoting.web.client.INameResovler;
import cn.com.drabevia.asdk.remoting.web.client.StanderNameResolver;
import cn.com.drabevia.asdk.remoting.web.invoker.AfeGenericHttpConsumerDelegate;
import cn.com.drabevia.asdk.remoting.web.invoker.GenericHttpConsumerDelegate;
import cn.com.drabevia.asdk.remoting.web.invoker.HttpConsumerDelegate;
import cn.com.drabevia.asdk.remoting.web.invoker.HttpProviderDelegate;
import cn.com.drabevia.asdk.remoting.web.server.DynamicServer;
import cn.com.drabevia.asdk.remoting.web.server.DynamicServerManager;

import io.netty.handler.ssl.ApplicationProtocolConfig;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContext;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.nio.channels.ClosedChannelException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.net.ssl.SSLContext;

public class HttpProtocol extends DefaultProtocol<HttpContext> {

	/**
	 * Not final and read by getDefaultPort on each call, so changing it affects later exports
	 * whose URI gives no port.
	 */
	public static int DEFAULT_PORT = 9529;
	public static final String DEFAULT_NAME = "springCloud";
	/**
	 * Started servers keyed by export key; doUnExport removes and destroys by the same key.
	 */
	private final ConcurrentMap<String, DynamicServer> servers = new ConcurrentHashMap<String, DynamicServer>();
    /**
     * Client helpers for plain and AfeGenericReference references, stored under the result of
     * key(key, false).
     */
    private ConcurrentMap<String, FeignHelper>  cacheHelper = new ConcurrentHashMap<String, FeignHelper>();
    /**
     * REST clients for GenericRestOperations references, stored under the same key form as
     * cacheHelper.
     */
    private ConcurrentMap<String, GenericRestOperationsImpl> cacheOperations = new ConcurrentHashMap<String, GenericRestOperationsImpl>();
    private final INameResovler resovler = new StanderNameResolver();
	
    static {
    	// Runs once at class load and adds these exception types to shared lists held by
    	// RetryableException and InstanceAliveChecker, so those lists also cover HTTP client and
    	// socket errors.
    	RetryableException.NEXT.add(ResourceAccessException.class);
    	RetryableException.NEXT.add(ClosedChannelException.class);
    	InstanceAliveChecker.catchable.add(ResourceAccessException.class);
    	InstanceAliveChecker.catchable.add(SocketException.class);
    }

    /**
     * 协议名称
     */
    @Override
    public String getName() {
        return DEFAULT_NAME;
    }

    @Override
    public int getDefaultPort() {
        return DEFAULT_PORT;
    }

    @Override
    public HttpContext buildContext(Invoker<?, IContext> invoker, Invocation invocation, Method method, Object[] args) {
    	// The context starts from the invocation's attachments, so the values set by
    	// resolveInvocation travel with it.
    	HttpContext context = new HttpContext(invocation.getAttachments());
		// A proxy method returning ListenableFuture always runs async and gets the empty listener
		// on ConsumerContext; any other method follows this protocol's URI async flag, not the
		// invoker's.
		if(method != null && method.getReturnType() == ListenableFuture.class) {
			context.setAsync(true);
			ConsumerContext.getContext().setAsynListener(MessageListener.EMPTY);
		}else {
			context.setAsync(this.getUri().isAsync());
		}
		// For an AfeGenericReference call the first argument is the HttpInvokeMetadata describing
		// the request; args must then hold at least one element of that type or the cast fails.
		if (method != null && invoker.getURI().getGeneric() && method.getDeclaringClass() == AfeGenericReference.class) {
			//提取元数据
			context.setHttpInvokeMetadata((HttpInvokeMetadata) args[0]);
		}
		return context;
    }

    @Override 
    protected <T> Invoker<T, HttpContext> doExport(String key, URI uri, Invoker<T,HttpContext> invoker) throws Exception {
    	//启动一个服务
    	DynamicServer server = initServer(uri);
    	// Chain order is provider delegate, filter chain, plugin chain, then the entry point that
    	// maps server routes to the outermost invoker; routes are registered before the delegate's
    	// own init runs.
    	try {
    		HttpProviderDelegate<T> httpProviderDelegete = new HttpProviderDelegate<>(this, invoker,dataManager,null);
    		Invoker<T, HttpContext> filterInvoker = InvokerChainFactory.buildInvokerFilterChain(httpProviderDelegete,dataManager);
        	Invoker<T, HttpContext> pluginInvoker = InvokerChainFactory.buildInvokerPluginChain(filterInvoker);
        	ServerEntryPoint<T> entryPoint = new ServerEntryPoint<T>(pluginInvoker, server);
        	entryPoint.init();
    		httpProviderDelegete.init();

    		// The same health indicator is both handed to service registration and kept on the
    		// delegate.
    		HealthIndicator healthIndicator = toHealthIndicator(uri, pluginInvoker);
    		httpProviderDelegete.setDiscovery(registerService(uri, pluginInvoker,healthIndicator));
    		httpProviderDelegete.setHealthIndicator(healthIndicator);
    		
    		// A second export under a key already present fails here, after its new server has
    		// started; the catch below destroys that new server and leaves the first one recorded.
    		DynamicServer old = servers.putIfAbsent(key, server);
    		if(old != null) {
    			throw new IOException("禁止重复暴露。key="+key);
    		}
    		
    		return entryPoint;
    	}catch (Exception e) {
			// Any failure destroys the just-started server so it does not keep running, then
			// rethrows unchecked; a failure while destroying is only logged.
			try {
				server.destroy();
			} catch (IOException e1) {
				logger.error("关闭HTTP资源时发生异常", e1);
			}
			throw new RuntimeException(e);
		}
	}

	private DynamicServer initServer(URI uri) throws URISyntaxException, IOException {
		String host = "0.0.0.0";
		int port = uri.getParameter(Constants.PROTOCOL_PORT_KEY, getDefaultPort());
		int ioThreads = uri.getParameter(Constants.PROTOCOL_TRANSPORT_IOTHREADS, 0);
		String transporttype = uri.getParameter(Constants.PROTOCOL_TRANSPRT_TYPE_KEY,"long");
		
		Boolean keepalive = null;
		// Taken from the asdk.http.session.disable setting, true when unset, and passed to the
		// server as the one-off session option.
		Boolean sessionEnabled = Boolean.valueOf(Environments.getEnv("asdk.http.session.disable", "true"));
		// Transport type short turns keep-alive off and long turns it on; any other value leaves
		// it null, which is passed on as is.
		if("short".equalsIgnoreCase(transporttype)) keepalive = false;
		else if("long".equalsIgnoreCase(transporttype)) keepalive = true;

		Map<String, Object> params = new HashMap<>();
		params.put("config_io_threads", ioThreads);
		params.put("config_keepalive", keepalive);
		params.put("config.web.session.oneoff", sessionEnabled);
		
		DynamicServer server = null;
		SslContext engine = null;
		// SSL is used only when the runtime parameters enable it; a non-null engine also switches
		// the scheme to https.
		boolean isSsl = uri.runtimeParameter().getBoolean(Constants.SSL_USABLE_KEY, false);
		if(isSsl)
			try {
	    		boolean clientAuth = uri.runtimeParameter().getBoolean(Constants.SSL_CLIENTAUTH_KEY, false);
	    		String[] cipers = null;
	    		String ciphers = uri.runtimeParameter().get(Constants.SSL_CIPERS_KEY, null);
	    		// A comma list such as a,b becomes two cipher names; an empty or absent value
	    		// selects the constructor without a cipher list.
	    		if(StringUtils.isNotEmpty(ciphers)) cipers = ciphers.split(",");
	    		SSLContext context = SSLHelper.createContext(uri.runtimeParameter(), false);
				// Client certificates are required when client auth is on, otherwise not
				// requested.
				ClientAuth auth = clientAuth ? ClientAuth.REQUIRE:ClientAuth.NONE;
				engine = cipers == null? new JdkSslContext(context, false, auth) : new JdkSslContext(context,false, Arrays.asList(cipers), null, ApplicationProtocolConfig.DISABLED, auth);
			} catch (Exception e) {
				// Any SSL setup failure surfaces as an IOException before a server is created.
				throw new IOException(e);
			}

		java.net.URI hostURI = new java.net.URI(String.format(((engine==null)?"http":"https")+"://%s:%s",host,port));
		server = DynamicServerManager.create(hostURI, params, engine);
		server.start();
		return server;
	}

	@Override
	protected void doUnExport(String key) {
		// Removing first means a repeated call for the same key finds nothing and does nothing; a
		// failed destroy is only logged.
		DynamicServer server = servers.remove(key);
		if(server!=null) {
			try {
				server.destroy();
			} catch (IOException e) {
				logger.error("关闭HTTP资源时发生异常",e);
			}
		}
	}
	
    @Override@SuppressWarnings("unchecked")
    protected <T> Invoker<T, HttpContext> doRefer(String key,Class<T> type, URI uri) throws Exception {
        // Generic references support only GenericRestOperations and AfeGenericReference, any other
        // interface is rejected; non-generic references go through the typed client.
        if(uri.getGeneric()){
            if(type == GenericRestOperations.class){
                return (Invoker<T, HttpContext>) referGeneric(key,(Class<GenericRestOperations>)type, uri);
            }else if(type == AfeGenericReference.class){
                return referAfeGeneric(key,type, uri);
            }
            else{
                throw new UnsupportedOperationException("HTTP协议暂不支持非\"" + GenericRestOperations.class.getName() + ","  + AfeGenericReference.class.getName() +"\"接口的泛化调用");
            }
        }else{
            return referNormal(key, type, uri);
        }
    }

    private Invoker<GenericRestOperations,HttpContext> referGeneric(String key,Class<GenericRestOperations> type,URI uri){
        // The REST client is started before the chain is built and stopped if any later step
        // fails; on success it is cached so doUnRefer can stop it.
        GenericRestOperationsImpl helper = new GenericRestOperationsImpl(uri);
        try {
            helper.start();

            GenericHttpConsumerDelegate<GenericRestOperations> httpConsumerDelegete = new GenericHttpConsumerDelegate<GenericRestOperations>(this, helper,type,uri,dataManager,registerService(uri, null,null));

            httpConsumerDelegete.init();
            Invoker<GenericRestOperations, HttpContext> filterInvoker = InvokerChainFactory.buildInvokerFilterChain(httpConsumerDelegete,dataManager);
            Invoker<GenericRestOperations, HttpContext> pluginInvoker = InvokerChainFactory.buildInvokerPluginChain(filterInvoker);
			// Layers from inside out are delegate, filters, plugins, FlowAllocationInvoker and
			// AsyncInvokerWrapper, the last being the invoker returned.
			FlowAllocationInvoker<GenericRestOperations, HttpContext> grayScaleInvoker = new FlowAllocationInvoker<>(pluginInvoker);
			Invoker<GenericRestOperations, HttpContext> wrapper = new AsyncInvokerWrapper(grayScaleInvoker);
			cacheOperations.put(key(key, false), helper);
            return wrapper;
        } catch (Exception e) {
            helper.stop();
            throw new RuntimeException(e);
        }
    }

	/**
	 * Passes each call through and, when the result is also a ListenableFuture, returns it wrapped
	 * in a ResultWrapper instead; other results come back unchanged.
	 */
	private static class AsyncInvokerWrapper extends InvokerWrapper<GenericRestOperations,HttpContext> {

		public AsyncInvokerWrapper(Invoker<GenericRestOperations, HttpContext> origin) {
			super(origin);
		}

		@Override
		public Result invoke(Invocation invocation, HttpContext ctx) throws RemotingException {
			Result result = super.invoke(invocation, ctx);
			return result instanceof ListenableFuture? new ResultWrapper(result) : result;
		}
	}

    private <T> Invoker<T, HttpContext> referAfeGeneric(final String key,Class<T> type,URI uri) throws IOException {
        // The helper is initialised from the URI alone, without the interface type, and destroyed
        // if building the chain fails.
        FeignHelper helper = new FeignHelper();
        helper.init(uri);
        try {
            HttpConsumerDelegate<T> httpConsumerDelegate = new AfeGenericHttpConsumerDelegate<T>(this, helper, type, uri,dataManager, registerService(uri, null,null));
            httpConsumerDelegate.init();

            Invoker<T, HttpContext> filterInvoker = InvokerChainFactory.buildInvokerFilterChain(httpConsumerDelegate,dataManager);
            Invoker<T, HttpContext> pluginInvoker = InvokerChainFactory.buildInvokerPluginChain(filterInvoker);
            // Unlike referGeneric, no async wrapper is added; the FlowAllocationInvoker is the
            // outermost layer.
            FlowAllocationInvoker<T, HttpContext> grayScaleInvoker = new FlowAllocationInvoker<T, HttpContext>(pluginInvoker);
            cacheHelper.put(key(key,false), helper);
            return grayScaleInvoker;
        } catch (Exception e) {
            helper.destroy();
            throw new RuntimeException(e);
        }
    }

	private <T> Invoker<T, HttpContext> referNormal(String key, Class<T> type, URI uri) throws IOException {
		FeignHelper helper = new FeignHelper();
		// The helper is built for the typed interface, and the plugin chain is returned with no
		// flow-allocation layer.
		helper.init(uri, type);
		try {
			HttpConsumerDelegate<T> httpConsumerDelegete = new HttpConsumerDelegate<T>(this, helper, type,uri,dataManager,registerService(uri, null,null));
			httpConsumerDelegete.init();

			Invoker<T, HttpContext> filterInvoker = InvokerChainFactory.buildInvokerFilterChain(httpConsumerDelegete,dataManager);
			Invoker<T, HttpContext> pluginInvoker = InvokerChainFactory.buildInvokerPluginChain(filterInvoker);
			cacheHelper.put(key(key,false), helper);
			return pluginInvoker;
		} catch (Exception e) {
    		helper.destroy();
    		throw new RuntimeException(e);
		}
	}

    /**
     * Cache key for helpers. Example: key abc with provider false becomes
     * springcloud-abc-consumer; every caller here passes false.
     */
    private String key(String key,boolean provider){
        return "springcloud-"+key+"-"+(provider?"provider":"consumer");
    }

    @Override
    protected void doUnRefer(String key, URI uri,Invoker<?,?> invoker) throws RuntimeException {
        // A generic reference may be either GenericRestOperations or AfeGenericReference, so both
        // caches are cleared under the consumer key; an absent entry is skipped.
        if(uri.getGeneric()){
			GenericRestOperationsImpl ops = cacheOperations.remove(key(key, false));
			if(ops!=null){
				ops.stop();
			}
			// AfeGenericReference references keep their helper in cacheHelper
			FeignHelper afeHelper = cacheHelper.remove(key(key,false));
			if(afeHelper!=null){
				afeHelper.destroy();
			}
        }else{
            FeignHelper helper = cacheHelper.remove(key(key,false));
            if(helper!=null){
                helper.destroy();
            }
        }
    }

    @Override
	public Invocation resolveInvocation(Invoker<?, IContext> invoker, Object proxy, Method method,
										Map<String, String> methodVersions, Object[] args) {
		// Built fresh for each call and set on the invocation in every branch.
		Map<String, String> attachment = new HashMap<>();
		// The first argument's string form, when there is one, is sent as X-Span-Uri in every
		// branch.
		if (args != null && args.length > 0) {
			attachment.put("X-Span-Uri", String.valueOf(args[0]));
		}
		// GenericRestOperations calls name their target by a string in the first argument, which
		// the resolver splits into service, service version, scenario and scenario version in that
		// order; args must be non-empty.
		if (invoker.getURI().getGeneric() && method.getDeclaringClass() == GenericRestOperations.class) {
			attachment.put("__systemcode__", invoker.getURI().getSystemCode());
			String[] resolves = resovler.resolve(args[0].toString());
			String service = resolves[0];
			String serviceVersion = resolves[1];
			String scenario = resolves[2];
			String scenarioVersion = resolves[3];
			attachment.put("__service__", service);
			attachment.put("__version__", serviceVersion);
			attachment.put("__scenario__", scenario);
			attachment.put("__scenarioversion__", scenarioVersion);
			attachment.put("__generic__", "true");

			Invocation invocation = messageFactory.createInvocation(service, serviceVersion, scenario,
					scenarioVersion, args, null);
			invocation.setAttachments(attachment);
			return invocation;
		}
		else if (invoker.getURI().getGeneric() && method.getDeclaringClass() == AfeGenericReference.class) {
			attachment.put("__systemcode__", invoker.getURI().getSystemCode());
			// 提取元数据
			HttpInvokeMetadata httpInvokeMetadata = (HttpInvokeMetadata) args[0];
			String service = httpInvokeMetadata.getServiceName();
			String serviceVersion = httpInvokeMetadata.getServiceVersion();
			String scenario = httpInvokeMetadata.getScenarioName();
			String scenarioVersion = httpInvokeMetadata.getScenarioVersion();
			List<Object> paramsList = new ArrayList<>();
			Collections.addAll(paramsList, httpInvokeMetadata.getParamList());

			Map<String, String> headers = httpInvokeMetadata.getHeaders() == null ? new LinkedHashMap<>()
					: httpInvokeMetadata.getHeaders();
            paramsList.add(headers);

			// The body is decoded with the metadata's encoding, so that encoding must name a
			// charset Java supports whenever a body is present.
			String body = httpInvokeMetadata.getBody() == null ? ""
					: new String(httpInvokeMetadata.getBody(), Charset.forName(httpInvokeMetadata.getEncoding()));
			paramsList.add(body);
			attachment.put("__service__", service);
			attachment.put("__version__", serviceVersion);
			attachment.put("__scenario__", scenario);
			attachment.put("__scenarioversion__", scenarioVersion);
			attachment.put("__generic__", "true");

			Invocation invocation = messageFactory.createInvocation(service, serviceVersion, scenario,
					scenarioVersion, paramsList.toArray(), null);
			invocation.setAttachments(attachment);
			return invocation;
        }else {
			// Typed calls take names from @Service and @Scenario, falling back to the interface's
			// simple name, the method name and version 1.0.0. Example: interface OrderApi, method
			// create, no annotations gives OrderApi 1.0.0 and create 1.0.0.
			Service serviceAnnotation = resolveService(invoker);
			Scenario scenarioAnnotation = resolveScenario(method);
			String service = serviceAnnotation == null ? invoker.getInterface().getSimpleName()
					: serviceAnnotation.service();
			String serviceVersion = serviceAnnotation == null ? "1.0.0" : serviceAnnotation.version();
			String scenario = scenarioAnnotation == null ? null : scenarioAnnotation.value();
			// A blank scenario value falls back to the method name as when the annotation is
			// absent, but the version is still read from the annotation.
			if (StringUtils.isBlank(scenario)) {
				scenario = method.getName();
			}
			String scenarioVersion = scenarioAnnotation == null ? "1.0.0" : scenarioAnnotation.version();
			attachment.put("__service__", service);
			attachment.put("__version__", serviceVersion);
			attachment.put("__scenario__", scenario);
			attachment.put("__scenarioversion__", scenarioVersion);
			attachment.put("__generic__", "true");

			Invocation invocation = messageFactory.createInvocation(service, serviceVersion, scenario,
					scenarioVersion, args, null);
			invocation.setAttachments(attachment);
			return invocation;
        }
    }

	/**
	 * A DefaultResult holding the original result as its value, while attachments, event type and
	 * global sequence are read from the original on each call, so later changes to them show
	 * through.
	 */
	private static class ResultWrapper extends DefaultResult {
		private final Result origin;
		public ResultWrapper(Result origin) {
			super(origin.getGlobalSequence(), origin);
			this.origin = origin;
		}

		@Override
		public Map<String, String> getAttachments() {
			return origin.getAttachments();
		}

		@Override
		public ResultEventType getEventType() {
			return origin.getEventType();
		}

		@Override
		public String getAttachment(String key) {
			return origin.getAttachment(key);
		}

		@Override
		public String getAttachment(String key, String defaultValue) {
			return origin.getAttachment(key, defaultValue);
		}

		@Override
		public String getGlobalSequence() {
			return origin.getGlobalSequence();
		}
	}
}
