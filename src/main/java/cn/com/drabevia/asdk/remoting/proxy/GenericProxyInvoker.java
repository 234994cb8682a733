package cn.com.drabevia.asdk.remoting.proxy;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.ServiceLoader;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.annotation.ProviderAsync;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.InvocationMappingRegistry;
import cn.com.drabevia.asdk.core.remoting.InvocationMetadata;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.MessageFactory;
import cn.com.drabevia.asdk.core.remoting.Protocol;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.remoting.result.AsyncResult;
import cn.com.drabevia.asdk.core.remoting.result.DefaultResult;
import cn.com.drabevia.asdk.remoting.ProviderContext;
import cn.com.drabevia.asdk.remoting.service.GenericException;
import cn.com.drabevia.asdk.remoting.service.GenericService;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An {@link Invoker} for proxy,and instances of this class will be responsible
 * for invoking proxy's remote service.
 */
public class GenericProxyInvoker implements Invoker<Object, IContext> {

	/**
	 * The registry implementation is chosen by the system property invocation_registry_type, read
	 * once per instance when it is created; "true" is used when the property is unset.
	 */
	private static final Logger logger = LoggerFactory.getLogger(GenericProxyInvoker.class);
	/**
	 * Registry used to look up the invocation mapping
	 */
	private InvocationMappingRegistry mappingRegistry = ServiceLoader
			.getServiceLoader(InvocationMappingRegistry.class).getAdaptiveService(
					System.getProperty("invocation_registry_type", "true"));

	/**
	 * Proxied service instance
	 */
	protected final Object proxy;
	/**
	 * Service
	 */
	protected final Class<?>[] service;
	/**
	 * URI
	 */
	protected URI uri;
	/**
	 * Generic service flag
	 */
	private boolean generic;
	/**
	 * Proxied service instance,cast to <b>GenericService</b>,but when the proxied
	 * service is not assignable to <b>GenericService</b> interface,will be
	 * <code>null</code>
	 */
	private GenericService genericService;
	/**
	 * The proxy object ProviderAsync annotation
	 */
	private ProviderAsync providerAsync;

	/**
	 * Both flags only ever go from false to true, and nothing in this class resets them or checks
	 * them before invoking.
	 */
	private AtomicBoolean input=new AtomicBoolean();
	private AtomicBoolean output=new AtomicBoolean();
	
	/**
	 * uri and proxy must be non-null: generic is read from uri here, and init calls
	 * proxy.getClass().
	 */
	public GenericProxyInvoker(Object proxy, Class<?>[] type, URI uri, Map<String, String> map) {
		this.generic = uri.getGeneric();
		this.service = type;
		this.proxy = proxy;
		this.uri = uri;
		init(map, proxy);
	}

	private void init(Map<String, String> map, Object proxy) {
		if (proxy instanceof GenericService) {
			this.genericService = (GenericService) proxy;
		}

		// Read once from the proxy's runtime class; doInvoke passes it to ProviderContext only
		// when the URI is async.
		providerAsync = getAnnon(proxy.getClass());
	}

	private ProviderAsync getAnnon(@SuppressWarnings("rawtypes") Class<?> clazz) {
		return clazz.getAnnotation(ProviderAsync.class);
	}

	/**
	 * Do the real invoke
	 * 
	 * @param proxy
	 *            proxied service instance
	 * @param sequence
	 *            sequence number
	 * @param serviceCode
	 *            service code
	 * @param serviceVersion
	 *            service version
	 * @param methodName
	 *            scenario code for a generic service, the Java method's name for a typed one
	 * @param methodVersion
	 *            scenario version
	 * @param consumerGeneric
	 *            generic invocation flag of the consumer
	 * @param parameterTypes
	 *            method parameter types
	 * @param arguments
	 *            method arguments
	 * @param attachment
	 *            attachments
	 * @param ctx
	 *            invocation context
	 * @return the result of the invocation
	 * @throws Throwable
	 */
	protected Result doInvoke(Object proxy, String sequence, String serviceCode, String serviceVersion,
			String methodName, String methodVersion, boolean consumerGeneric, Class<?>[] parameterTypes,
			Object[] arguments, Map<String, Object> attachment, IContext ctx) throws Throwable {

		// Async mode comes from the URI, so it is fixed for every call through this invoker.
		boolean async = this.uri.isAsync();
		if (async) {
			ProviderContext.getContext().setProviderAsync(providerAsync);
		}

		if (logger.isDebugEnabled()) {
			logger.debug(String.format("本次调用的超时时间为：%s(毫秒),uuid=%s", ctx.getTimeout() + "", ctx.getUUID()));
		}

		if (async) {
			// The AsyncResult is placed in ProviderContext before the service runs, so the service
			// can complete it; in this mode the value the service returns is discarded.
			AsyncResult result = new AsyncResult(ctx.getUUID(), ctx.getTimeout());
			ProviderContext.getContext().setResult(result);

			invoke(sequence, serviceCode, serviceVersion, methodName, methodVersion, arguments, attachment,
					consumerGeneric, parameterTypes);

			return result;
		}

		// A success result is placed in the context before the call so the service can see it; its
		// value is overwritten with the return value afterwards.
		ProviderContext.getContext().setResult(MessageFactory.Helper.createSuccess(sequence, null));

		Object ret_value = invoke(sequence, serviceCode, serviceVersion, methodName, methodVersion, arguments, attachment,
				consumerGeneric, parameterTypes);

		// A returned Asyncable turns a sync call into an async one: the context holds the
		// Asyncable, and the caller gets an AsyncResult that the Asyncable completes through
		// onFinish.
		if (ret_value != null && Asyncable.class.isAssignableFrom(ret_value.getClass())) {

			AsyncResult result = new AsyncResult(ctx.getUUID(), ctx.getTimeout());

			ProviderContext.getContext().setResult(new DefaultResult("", ret_value));

			((Asyncable) ret_value).onFinish(result);

			return result;
		}

		// The result is read back from the context, so if the service replaced it during the call,
		// the replacement is what gets returned.
		ProviderContext.getContext().getResult().setValue(ret_value);

		return ProviderContext.getContext().getResult();
	}

	/**
	 * <p>
	 * 调用泛化服务或普通服务
	 * 
	 * @param sequence
	 *            流水号
	 * @param serviceCode
	 *            服务码
	 * @param serviceVersion
	 *            服务码版本号
	 * @param methodName
	 *            泛化服务为场景码，普通服务为Java方法名
	 * @param methodVersion
	 *            场景码版本号
	 * @param arguments
	 *            方法传参
	 * @param attachment
	 *            附加参数
	 * @param consumerGeneric
	 *            泛化调用标志
	 * @param parameterTypes
	 *            方法参数类型
	 * @return Object
	 * @throws IllegalArgumentException
	 * @throws NoSuchMethodException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws GenericException
	 */
	private Object invoke(String sequence, String serviceCode, String serviceVersion, String methodName,
			String methodVersion, Object[] arguments, Map<String, Object> attachment, boolean consumerGeneric,
			Class<?>[] parameterTypes)
			throws IllegalArgumentException, NoSuchMethodException, IllegalAccessException, InvocationTargetException,
			GenericException {
		Object result = null;

		// The generic path needs genericService, which is only set when the proxy implements
		// GenericService; otherwise invokeGenericMethod throws NullPointerException.
		if (generic) {
			result = invokeGenericMethod(sequence, serviceCode, serviceVersion, methodName, methodVersion, arguments,
					attachment);

		} else {
			result = invokeMethod(proxy, sequence, methodName, methodVersion, consumerGeneric, parameterTypes, arguments);
		}
		return result;

	}

	public Object invokeGenericMethod(String sequence, String serviceCode, String serviceVersion, String methodName,
			String version, Object[] arguments, Map<String, Object> attachment) throws GenericException {
		// A null arguments array becomes an empty list, so $invoke never receives null parameters.
		List<Object> param = new ArrayList<Object>(arguments == null ? 0 : arguments.length);
		int size = arguments == null ? 0 : arguments.length;
		for (int i = 0; i < size; i++) {
			Object argument = arguments[i];
			param.add(argument);
		}

		if (logger.isInfoEnabled()) {
			StringBuilder builder = new StringBuilder(100);
			builder.append("进入业务泛化业务处理,SDK内部流水：").append(sequence);
			builder.append(", 服务码 : ").append(serviceCode).append(",服务版本 : ").append(serviceVersion);
			builder.append(", 场景码 : ").append(methodName).append(", 场景版本 : ").append(version);
			logger.info(builder.toString());
		}
		return genericService.$invoke(serviceCode, serviceVersion, methodName, version, param, attachment);
	}

	/**
	 * Invoke common service
	 * 
	 * @param instance
	 *            The service instance
	 * @param sequence
	 *            Sequence number
	 * @param mn
	 *            The method to invoke
	 * @param version
	 *            Method version
	 * @param consumerGeneric
	 *            Look the method up by name only
	 * @param types
	 *            Method parameter types
	 * @param args
	 *            Method Parameter
	 * @return The value of the method
	 * @throws NoSuchMethodException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	@SuppressWarnings({ "rawtypes", "unused" })
	public Object invokeMethod(Object instance, String sequence, String mn, String version, boolean consumerGeneric,
			Class<?>[] types, Object[] args)
			throws NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {

		// These four Object methods are matched by name alone and answered from the instance, so a
		// service method with one of these names is never reached.
		if ("getClass".equals(mn)) {
			return instance.getClass();
		}
		if ("hashCode".equals(mn)) {
			return instance.hashCode();
		}
		if ("toString".equals(mn)) {
			return instance.toString();
		}
		if ("equals".equals(mn)) {
			// equals needs exactly one argument; a null args array throws NullPointerException
			// here.
			if (args.length == 1) {
				return instance.equals(args[0]);
			}
			throw new IllegalArgumentException("Invoke method [" + mn + "] argument number error.");
		}

		Class<?> clazz = instance.getClass();
		Method method = null;

		// A generic consumer sends only the method name, so lookup goes by name; otherwise the
		// exact public signature is required.
		if (consumerGeneric) {
			method = getMethod(clazz, mn);
		} else {
			// getMethod throws NoSuchMethodException instead of returning null, so the exception
			// below is only reached through the name lookup.
			method = clazz.getMethod(mn, types);
		}

		if (method != null) {
			if (logger.isInfoEnabled()) {
				StringBuilder builder = new StringBuilder();
				builder.append("进入普通业务处理,SDK内部流水").append(sequence);
				builder.append(", 场景码 : ").append(mn).append(", 场景版本 : ").append(version);
				logger.info(builder.toString());
			}

			// An exception thrown by the service arrives wrapped in InvocationTargetException;
			// invoke(Invocation, IContext) unwraps it into a failed result.
			return method.invoke(instance, args);
		}

		throw new NoSuchMethodException("Method [" + mn + "] not found.");
	}

	/**
	 * getMethods includes inherited public methods, and its order is unspecified, so with
	 * overloads any one of them may be chosen. Returns null when no method has the name.
	 */
	private Method getMethod(Class<?> clazz, String mn) {
		Method[] methods = clazz.getMethods();

		Method result = null;

		for (Method method : methods) {
			String methodName = method.getName();
			if (methodName.equals(mn)) {
				// 没有考虑重载，重载这里是不生效的
				result = method;
				break;
			}
		}
		return result;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Class<Object> getInterface() {
		// A generic invoker with several interfaces reports the GenericService one; otherwise the
		// first entry is used, so service must not be empty.
		if (generic && service.length > 1) {
			for (Class<?> cls : service) {
				if (GenericService.class.isAssignableFrom(cls)) {
					return (Class) cls;
				}
			}
		}

		return (Class<Object>) service[0];
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Class<Object>[] getInterfaces() {
		// Returns the array given to the constructor, not a copy.
		return (Class[]) service;
	}

	/**
	 * Process real invoke
	 */
	@Override
	public Result invoke(Invocation invocation, IContext ctx) throws RemotingException {

		try {
			String serviceCode = invocation.getService();
			String version = invocation.getVersion();
			String generic_key = invocation.getAttachment("__generic__");

			String methodName = invocation.getScenario();
			String methodVersion = invocation.getScenarioVersion();

			// The registry must return non-null metadata; the debug log and the parameter types
			// below both dereference it. The parameter types come from the registry, not from the
			// invocation.
			InvocationMetadata metadata = mappingRegistry.lookup(serviceCode, version, methodName, methodVersion);

			if (logger.isDebugEnabled()) {
				logger.debug(String.format("Found invocation mapping:[%s,%s,%s,%s]->%s#(%s)", serviceCode, version,
						methodName, methodVersion, metadata.getTarget().getName(),
						Arrays.toString(metadata.getParameters())));
			}

			Class<?>[] parameter = metadata.getParameters();

			Object[] args = invocation.getArguments();

			boolean consumerGeneric = false;

			// Only the value "true", in any case, turns on name-only method lookup.
			if ("true".equalsIgnoreCase(generic_key)) {
				consumerGeneric = true;
			}

			Map<String, String> attach = invocation.getAttachments();
			// Attachments are copied into a new mutable map for each call, so the service cannot
			// change the invocation's own attachments through it.
			Map<String, Object> attachment = new HashMap<String, Object>();

			if (attach != null && attach.size() != 0) {
				attachment.putAll(attach);
			}

			if (logger.isDebugEnabled()) {
				StringBuilder builder = new StringBuilder();
				builder.append("消费者调用服务端上下文:").append("[").append(serviceCode).append(",").append(version).append(",")
						.append(methodName).append(",").append(methodVersion);
				// args must be non-null when debug is on; RpcInvocation never stores a null array.
				for (Object arg : args) {
					builder.append(arg).append(",");
				}
				builder.append("]");
				logger.debug(builder.toString());
			}
			// The invocation goes into ProviderContext before doInvoke, so the service can read it
			// during the call.
			ProviderContext.getContext().setInvocation(invocation);

			// A typed service is called through the Java method its scenario maps to, whose name may
			// differ from the scenario code; a generic one gets the scenario code.
			Result rpc = doInvoke(proxy, invocation.getGlobalSequence(), serviceCode, version,
					generic ? methodName : metadata.getMethodName(), methodVersion,
					consumerGeneric, parameter, args, attachment, ctx);

			return rpc;
		} catch (InvocationTargetException e) {
			// The service's own exception is returned unwrapped and is not logged; every other
			// failure is logged and wrapped as is.
			return MessageFactory.Helper.createFailed(invocation.getGlobalSequence(), e.getTargetException());
		} catch (Throwable e) {
			logger.warn("Invoke Business cause an exception.", e);
			return MessageFactory.Helper.createFailed(invocation.getGlobalSequence(), e);
		} finally {
			// The trace is recorded whether the call succeeds or fails.
			ctx.addTrace("generic invoke");
		}

	}

	@Override
	public URI getURI() {
		return uri;
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public void destroy() {
	}

	@Override
	public IDataManager getDataManager() {
		return null;
	}

	@Override
	public Protocol<IContext> protocol() {
		// InvokerInvocationHandler calls protocol() and dereferences the result, so this invoker
		// cannot be wrapped by that handler.
		return null;
	}

	@Override
	public Object getTarget() {
		return proxy;
	}

	@Override
	public void shutdownOutput() {
		// compareAndSet keeps the flag set once it is true; repeated calls do nothing.
		output.compareAndSet(false, true);
	}

	@Override
	public void shutdownInput() {
		input.compareAndSet(false, true);
		
	}

	@Override
	public boolean isOutputShutdown() {
		return output.get();
	}

	@Override
	public boolean isInputShutdown() {
		return input.get();
	}
}
