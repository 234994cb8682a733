/*
 * Consumer-side plugin, at order 2, for asynchronous calls. When the context is async and the
 * current consumer context has a real message listener, it attaches that listener to the async
 * result. Every other case passes straight through to the next invoker.
 */
package cn.com.drabevia.asdk.remoting.plugin;

import cn.com.drabevia.asdk.common.annotation.Plugin;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.remoting.plugin.PluginWrapper;
import cn.com.drabevia.asdk.core.remoting.result.AsyncResult;
import cn.com.drabevia.asdk.remoting.AsyncResultMessageAdapter;
import cn.com.drabevia.asdk.remoting.ConsumerContext;
import cn.com.drabevia.asdk.remoting.MessageListener;

@Plugin(order = 2, type = "consumer")
public class ConsumerAsyncPlugin<T> extends PluginWrapper<T, IContext> {

	@Override
	protected void init() {

	}

	@Override
	public Result invoke(Invocation invocation, IContext ctx) throws RemotingException {
		// A null listener only logs a warning with the call's UUID and then falls through to a
		// plain invoke. MessageListener.EMPTY skips the adapter without a warning.
		if (ctx.isAsync()) {
			MessageListener listener = ConsumerContext.getContext().getAsynListener();
			if (listener == null) {
				logger.warn(String.format("异步调用模式下缺少消息回调监听器!!!!!!.\"%s\"", ctx.getUUID()));
			} else if (listener != MessageListener.EMPTY) {
				// The cast assumes the wrapped chain returns an AsyncResult whenever the context
				// is async. Any other Result type throws ClassCastException here.
				AsyncResult result = (AsyncResult) super.invoke(invocation, ctx);
				result.addListener(new AsyncResultMessageAdapter(ConsumerContext.getContext(), listener));
				return result;
			}
		}
		// Reached for synchronous calls, for a null listener and for the EMPTY listener.
		return super.invoke(invocation, ctx);
	}

	@Override
	public void destroy() {
		super.destroy();
	}

}
