/*
 * Runnable that ContainerPlugin queues: it runs the wrapped invoker on a pool thread and then
 * completes the AsyncResult already returned to the caller. Completion goes through the static
 * AsyncResult.responseReceived / exceptionCaught, keyed by the result's id. A nested AsyncResult
 * is completed from its listener; a plain Result is completed at once.
 */
package cn.com.drabevia.asdk.remoting.plugin;

import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.common.future.IFuture;
import cn.com.drabevia.asdk.common.future.IFutureListener;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.remoting.result.AsyncResult;

/**
 * 任务处理对象
 */
public class HandleTask implements Runnable {

	private Invocation invocation;
	private Invoker<?, IContext> invoker;
	private AsyncResult asyncResult;
	private IContext context;

	public HandleTask(Invocation invocation, Invoker<?, IContext> invoker, IContext context, AsyncResult result) {
		this.invocation = invocation;
		this.invoker = invoker;
		this.context = context;
		this.asyncResult = result;
	}

	@Override
	public void run() {
		try {
			Result result = invoker.invoke(invocation, context);
			// The inner call is itself asynchronous, so the outer result is completed only when
			// the inner future finishes, and on a thread chosen by that future.
			if (result instanceof AsyncResult) {
				((AsyncResult) result).addListener(new IFutureListener() {
					@Override
					public void operationCompleted(IFuture future) throws Exception {
						// Attachments are copied before completion, whether the inner call
						// succeeded or failed, so listeners on the outer result can read them.
						asyncResult.setAttachments(((Result) future).getAttachments());
						if (future.isSuccess()) {
							AsyncResult.responseReceived(asyncResult.getId(), (Result) future);
						} else {
							AsyncResult.exceptionCaught(asyncResult.getId(), future.cause());
						}
					}
				});
			} else {
				// A synchronous result carrying an exception completes the outer result as failed
				// rather than as a response.
				asyncResult.setAttachments(result.getAttachments());
				if (result.hasException()) {
					AsyncResult.exceptionCaught(asyncResult.getId(), result.getException());
				} else {
					AsyncResult.responseReceived(asyncResult.getId(), result);
				}
			}
		} catch (RemotingException | RuntimeException e) {
			// A RemotingException or a RuntimeException completes the AsyncResult with that exception.
			AsyncResult.exceptionCaught(asyncResult.getId(), e);
		}
	}

	public Invocation getInvocation() {
		return invocation;
	}

	public void setInvocation(Invocation invocation) {
		this.invocation = invocation;
	}

	public Invoker<?, ?> getInvoker() {
		return invoker;
	}

	public void setInvoker(Invoker<?, IContext> invoker) {
		this.invoker = invoker;
	}

}
