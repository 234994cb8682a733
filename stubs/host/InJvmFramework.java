// Stand-in for the host framework that carries the "native" protocol's calls: the hosting program
// is not part of the SDK and can't be had. This one keeps everything in one JVM: a provider chain
// registered as input entry point is called by the output entry points of the same JVM, for the
// target URI that NativeBalanceInvoker puts into the context. It is found as ServiceLoader key
// "custom" (META-INF/services/cn.com.drabevia.asdk.remoting.natives.Framework beside it).
package host;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.Protocol;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.remoting.natives.Framework;
import cn.com.drabevia.asdk.remoting.natives.InstanceCallback;
import cn.com.drabevia.asdk.remoting.natives.NativeContext;
import cn.com.drabevia.asdk.remoting.natives.entrypoint.EntryPointManager;
import cn.com.drabevia.asdk.remoting.protocol.invoker.AbstractInvoker;
import cn.com.drabevia.asdk.remoting.protocol.invoker.InvocationAdapter;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InJvmFramework implements Framework, EntryPointManager {

	/** Provider chains by host:port/service, each behind the SDK's adapter for incoming calls. */
	private final Map<String, Input> inputs = new ConcurrentHashMap<>();

	private static String key(URI uri, String service) {
		return uri.getHost() + ":" + uri.getPort() + "/" + service;
	}

	@Override
	public EntryPointManager entryPointManager() {
		return this;
	}

	@Override
	public InstanceCallback instanceCallback() {
		// Nothing is held per instance in one JVM, so a dropped instance releases nothing.
		return hostPort -> {
		};
	}

	@Override
	public <T> Invoker<T, NativeContext> registerInputEntryPoint(Invoker<T, NativeContext> inEntryPoint) {
		inputs.put(key(inEntryPoint.getURI(), inEntryPoint.getURI().getService()), new Input(inEntryPoint));
		return inEntryPoint;
	}

	@Override
	public <T> void unRegisterInputEntryPoint(Invoker<T, NativeContext> inEntryPoint) {
		inputs.remove(key(inEntryPoint.getURI(), inEntryPoint.getURI().getService()));
	}

	@Override
	public <T> Invoker<T, NativeContext> registerOutputEntryPoint(Class<T> service, URI uri) {
		return new OutputEntryPoint<>(service, uri);
	}

	@Override
	public void unRegisterOutputEntryPoint(Invoker<?, ?> entrypoint) {
		// Output entry points hold nothing.
	}

	@Override
	public Invocation resolve(Invocation input, Class<?> inf, Object proxy, Method method, Object[] args) {
		return null;
	}

	/** A provider chain as the host calls it: through a context its protocol builds. */
	private static class Input extends InvocationAdapter<NativeContext> {
		Input(Invoker<?, NativeContext> invoker) {
			super(invoker);
		}

		Result call(Invocation invocation) throws RemotingException {
			return onInvoke(invocation);
		}

		@Override
		protected Invocation compatible(cn.com.drabevia.sdk.core.remoting.Invocation invocation) {
			return null;
		}
	}

	/** Calls the provider chain registered for the context's target, as the host would after the wire. */
	private class OutputEntryPoint<T> extends AbstractInvoker<T, NativeContext> {

		OutputEntryPoint(Class<T> type, URI uri) {
			super(type, uri, null, null);
			this.available = true;
		}

		@Override
		public Result invoke(Invocation invocation, NativeContext ctx) throws RemotingException {
			URI target = ctx.getTarget();
			Input input = target == null ? null : inputs.get(key(target, invocation.getService()));
			if (input == null) {
				throw new RemotingException("no native entry point at " + target + " for " + invocation.getService());
			}
			// The provider gets its own copy of the call, as if it had travelled.
			return input.call(invocation.clone(invocation.getService(), invocation.getVersion(),
					invocation.getScenario(), invocation.getScenarioVersion()));
		}

		@Override
		public void destroy() {
		}

		@Override
		public Protocol<NativeContext> protocol() {
			return null;
		}
	}
}
