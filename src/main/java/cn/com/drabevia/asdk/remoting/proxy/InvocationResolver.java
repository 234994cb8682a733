package cn.com.drabevia.asdk.remoting.proxy;

import cn.com.drabevia.asdk.core.remoting.Invocation;

import java.lang.reflect.Method;

/**
 * <b>InvocationResolver</b>.resolve() method will be called in InvokerInvocationHandler.invoke()
 * and require custom implementation
 *
 */
public interface InvocationResolver {

	/**
	 * A null return keeps the input invocation; any other return replaces it.
	 */
	Invocation resolve(Invocation input, Class<?> inf, Object proxy, Method method, Object[] args);

}
