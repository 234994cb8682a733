/*
 * Turns each call on a JDK dynamic proxy into a remote call. Object's own methods, and toString,
 * hashCode or equals with the right number of parameters, are answered by the wrapped invoker. Any
 * other call is built into an Invocation by the invoker's protocol, may be replaced by a resolver,
 * is validated, and is given a context before the invoker runs it. The invocation and the result
 * are stored in the thread's ConsumerContext around the call. A result without an exception yields
 * its value; otherwise its exception is thrown.
 */
package cn.com.drabevia.asdk.remoting.proxy;

import cn.com.drabevia.asdk.common.Environments;
import cn.com.drabevia.asdk.common.ServiceLoader;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.InvokeMeta;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.remoting.ConsumerContext;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Handle client services,this class is responsible for packing invocation's metadata to <i>{@link Invocation}</i>,
 * and pass it to {@link Invoker}
 * 
 */
public class InvokerInvocationHandler implements InvocationHandler {

	private static final Logger logger = LoggerFactory.getLogger(InvokerInvocationHandler.class);

	/**
	 * Looked up under the "custom" key. When none is found this stays null, and the protocol's
	 * invocation is used unchanged.
	 */
	private InvocationResolver resolver = ServiceLoader.getServiceLoader(InvocationResolver.class)
			.getAdaptiveService("custom");

	private Invoker<?,IContext> invoker;
	/**
	 * Handed as-is to the protocol each time it builds an Invocation.
	 */
	private Map<String, String> methodVersion;

	public InvokerInvocationHandler(Invoker<?, IContext> handler, Map<String, String> methodVersion) {
		invoker = handler;
		this.methodVersion = methodVersion;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String methodName = method.getName();
		Class<?>[] parameterTypes = method.getParameterTypes();
		// The proxy passes hashCode, equals and toString with Object as the declaring class. They
		// are run reflectively on the invoker and are never sent remotely.
		if (method.getDeclaringClass() == Object.class) {
			return method.invoke(invoker, args);
		}
		// These checks catch the same methods when an interface redeclares them, so they also stay
		// local.
		if ("toString".equals(methodName) && parameterTypes.length == 0) {
			return invoker.toString();
		}
		if ("hashCode".equals(methodName) && parameterTypes.length == 0) {
			return invoker.hashCode();
		}
		if ("equals".equals(methodName) && parameterTypes.length == 1) {
			return invoker.equals(args[0]);
		}

		Invocation invocation = invoker.protocol().resolveInvocation(invoker, proxy, method, methodVersion, args);

		if (resolver != null) {
			Invocation newInvocation = resolver
					.resolve(invocation, invoker.getInterface(), proxy, method, args);
			// A null from the resolver keeps the protocol's invocation.
			if (newInvocation != null) {
				invocation = newInvocation;
			}
		}

		// Validation runs after any resolver rewrite. It throws before a context is built or
		// anything is sent, and the message lists all four values.
		if (!Environments.isValid(invocation.getService(), invocation.getVersion(), invocation.getScenario(),
				invocation.getScenarioVersion())) {
			throw new IllegalArgumentException("service=" + invocation.getService() + ", version="
					+ invocation.getVersion() + ", scenario=" + invocation.getScenario() + ", scenarioVersion="
					+ invocation.getScenarioVersion());
		}

		if (logger.isInfoEnabled()) {
			StringBuilder builder = new StringBuilder();
			builder.append("C端触发交易开始,SDK内部流水:").append(invocation.getGlobalSequence()).append(", 服务码:")
					.append(invocation.getService()).append(", 服务版本:").append(invocation.getVersion())
					.append(", 场景码:").append(invocation.getScenario()).append(", 场景版本:")
					.append(invocation.getScenarioVersion());
			logger.info(builder.toString());
		}

		// Building the context comes first, because contextInit needs it to copy the sequence, the
		// physical group and the async override.
		IContext context = invoker.protocol().buildContext(invoker, invocation, method, args);

		context.setMeta(new InvokeMeta(proxy, method, args));
		// init context without timeout
		contextInit(context, invocation);
		
		ConsumerContext.getContext().setInvocation(invocation);

		Result ret = invoker.invoke(invocation, context);
		ConsumerContext.getContext().setResult(ret);

		if (!ret.hasException()) {
			Object value = ret.getResult();
			// An async call's result is not known yet: a primitive return type gets its default
			// value, since null can't be unboxed.
			Class<?> type = method.getReturnType();
			// For an int return type, a one-element int array is created and its slot is read,
			// giving 0. A boolean gives false. Void is excluded, so a void method returns the null
			// value.
			return value == null && type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : value;
		}
		// The exception carried by the result is rethrown unchanged to the proxy's caller.
		throw ret.getException();
	}

	@SuppressWarnings("rawtypes")
	private void contextInit(IContext context, Invocation invocation) {
		context.setUUID(invocation.getGlobalSequence());
		context.setInvocation(invocation);
		context.setPhysicalGroup(ConsumerContext.getContext().getPhysicalGroup());

		// A null value means no override for this thread, so the context keeps the mode the
		// protocol gave it.
		if (ConsumerContext.getContext().isAsync() != null) {
			context.setAsync(ConsumerContext.getContext().isAsync());
			logger.debug("Reset async mode to:" + (context.isAsync() ? "async" : "sync"));
		}
		
		/**
		 * Inject the consumer's service, version and system code
		 */
		invocation.setAttachment("__c_service__", invoker.getURI().getService());
		invocation.setAttachment("__c_version__", invoker.getURI().getVersion());
		invocation.setAttachment("__c_systemcode__", invoker.getURI().getSystemCode());

		context.addTrace("context init");
	}
}
