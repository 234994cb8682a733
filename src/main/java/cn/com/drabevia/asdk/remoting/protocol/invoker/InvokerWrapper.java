/*
 * Base decorator for Invoker that forwards every method to the wrapped instance. Subclasses
 * override only the calls they need to change and inherit plain delegation for the rest, including
 * destroy and the shutdown controls.
 */
package cn.com.drabevia.asdk.remoting.protocol.invoker;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import org.springframework.util.Assert;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.Protocol;
import cn.com.drabevia.asdk.core.remoting.Result;

public class InvokerWrapper<T, CONTEXT extends IContext> implements Invoker<T, CONTEXT> {

	protected final Invoker<T, CONTEXT> invoker;
	
	public InvokerWrapper(Invoker<T, CONTEXT> origin) {
		// Spring's Assert throws IllegalArgumentException on null, so invoker is never null in the
		// forwarding methods.
		Assert.notNull(origin, "invoker is null");
		this.invoker = origin;
	}
	
	@Override
	public Class<T> getInterface() {
		return invoker.getInterface();
	}

	@Override
	public Class<T>[] getInterfaces() {
		return invoker.getInterfaces();
	}

	@Override
	public Result invoke(Invocation invocation, CONTEXT ctx) throws RemotingException {
		return invoker.invoke(invocation, ctx);
	}

	@Override
	public URI getURI() {
		return invoker.getURI();
	}

	@Override
	public boolean isAvailable() {
		return invoker.isAvailable();
	}

	@Override
	public void destroy() {
		invoker.destroy();
	}

	@Override
	public IDataManager getDataManager() {
		return invoker.getDataManager();
	}

	@Override
	public Protocol<CONTEXT> protocol() {
		return invoker.protocol();
	}

	@Override
	public Object getTarget() {
		return invoker.getTarget();
	}

	@Override
	public void shutdownInput() {
		invoker.shutdownInput();
	}

	@Override
	public void shutdownOutput() {
		invoker.shutdownOutput();
	}

	@Override
	public boolean isInputShutdown() {
		return invoker.isInputShutdown();
	}

	@Override
	public boolean isOutputShutdown() {
		return invoker.isOutputShutdown();
	}
	
}
