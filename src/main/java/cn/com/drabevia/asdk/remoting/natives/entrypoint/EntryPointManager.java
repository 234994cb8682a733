/*
 * Declares how native entry points are registered and unregistered: inbound ones wrap an existing
 * invoker, while outbound ones are built from a service class and a URI. Each register method
 * returns the invoker to use.
 */
package cn.com.drabevia.asdk.remoting.natives.entrypoint;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.remoting.natives.NativeContext;
import cn.com.drabevia.asdk.remoting.proxy.InvocationResolver;

public interface EntryPointManager extends InvocationResolver {
	public <T> Invoker<T, NativeContext> registerInputEntryPoint(Invoker<T, NativeContext> inEntryPoint);

	public <T> void unRegisterInputEntryPoint(Invoker<T, NativeContext> inEntryPoint);

	public <T> Invoker<T, NativeContext> registerOutputEntryPoint(Class<T> service, URI uri);

	public void unRegisterOutputEntryPoint(Invoker<?, ?> entrypoint);
}
