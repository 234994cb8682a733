/*
 * Netty HTTP server whose routes can be added and removed while it runs: each call binds or
 * unbinds a request path in a DynamicUrlHandlerMapping, and the server routes incoming requests
 * through that same mapping to a SimpleHandlerAdapter. Method routes invoke one target method
 * through a data binder. Generic routes hand raw headers, query and body to the invoker.
 */
package cn.com.drabevia.asdk.remoting.web.server;

import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.data.binder.web.DefaultDataBinderFactory;
import cn.com.drabevia.asdk.data.binder.web.WebDataBinderFactory;
import cn.com.drabevia.asdk.http.server.web.adapter.SimpleHandlerAdapter;
import cn.com.drabevia.asdk.http.server.web.mapping.DynamicUrlHandlerMapping;
import cn.com.drabevia.asdk.http.server.web.support.netty.Netty4Server;
import cn.com.drabevia.asdk.remoting.web.HttpContext;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.Map;

/**
 * 动态请求服务<br>
 * 通过注册HTTP请求路径进行请求动态处理
 */
public class DynamicServer extends Netty4Server {

	private static final Logger logger = LoggerFactory.getLogger(DynamicServer.class);

	/**
	 * This is the same mapping instance given to the superclass, so registrations made here change
	 * live routing.
	 */
	private final DynamicUrlHandlerMapping handlerMapping;

	/**
	 * One binder factory is shared by every method handler registered on this server.
	 */
	private WebDataBinderFactory factory = new DefaultDataBinderFactory();

	public DynamicServer(URI uri, Map<String, Object> paraments, DynamicUrlHandlerMapping handlerMapping) {
		super(uri, handlerMapping, new SimpleHandlerAdapter(), paraments);
		this.handlerMapping = handlerMapping;
	}

	public void registerMethod(String path, Invoker<?, HttpContext> invoker, Class<?> target, Method method) {
		// Guarded so the message is formatted only when info logging is on.
		if (logger.isInfoEnabled()) {
			logger.info(String.format("Add a new path[%s] mapping [ -> %s[%s]] for [%s]", path, target.getName(),
					method.getName(), this.uri));
		}

		handlerMapping.register(path, new MethodInvocationHandler(target, method, invoker, factory));
	}

	public void registerGeneric(String path, Invoker<?, HttpContext> invoker) {
		if (logger.isInfoEnabled()) {
			logger.info(String.format("Add a new generic path[%s] mapping for [%s]", path, this.uri));
		}
		handlerMapping.register(path, new GenericInvocationHandler(invoker));
	}

	public void unRegister(String path) {
		if (logger.isInfoEnabled()) {
			logger.info(String.format("Remove path[%s] mapping for [%s]", path, this.uri));
		}
		handlerMapping.unRegister(path);
	}

}
