/*
 * Builds both sides of a call. getProxy wraps an Invoker in an InvokerInvocationHandler and
 * creates a JDK dynamic proxy for the given interfaces; the single-interface form wraps its class
 * in a one-element array and delegates. getInvoker wraps a service object in a
 * GenericProxyInvoker.
 */
package cn.com.drabevia.asdk.remoting.proxy;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.core.ProxyFactory;
import cn.com.drabevia.asdk.core.remoting.Invoker;

import java.lang.reflect.Proxy;
import java.util.Map;

/**
 * <i>ProxyFactory</i> implementation use JDK dynamic proxy.
 * 
 */
public class JdkProxyFactory implements ProxyFactory {

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getProxy(Invoker<?, ?> invoker, Class<?> interfaceClazz, Map<String, String> methodVersion)
			throws RuntimeException {
		/* Just need one element */
		Class<?>[] interfaces = { interfaceClazz };
		return (T) getProxy(invoker, interfaces, methodVersion);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public <T> T getProxy(Invoker<?, ?> invoker, Class<?>[] interfaces, Map<String, String> methodVersion) {
		// The proxy is defined in the thread's context class loader. Each interface must be
		// visible from that loader, or Proxy.newProxyInstance throws IllegalArgumentException.
		return (T) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), interfaces,
				new InvokerInvocationHandler((Invoker) invoker, methodVersion));
	}

	@Override
	public Invoker<?, ?> getInvoker(Object proxy, Class<?>[] type, URI uri, Map<String, String> map) {
		GenericProxyInvoker proxyInvoker = new GenericProxyInvoker(proxy, type, uri, map);
		return proxyInvoker;
	}
}
