/*
 * Plugin at order 0 on both sides that sets up the per-call context before the rest of the chain
 * runs. On the provider side it installs the context into ProviderContext. On the consumer side it
 * copies attachments, inlines and the timeout from ConsumerContext into the invocation. It then
 * resolves a timeout of at least 1000 ms and invokes the chain. When the call returns, it copies
 * inlines and response attachments back, either at once or through listeners on an AsyncResult.
 * The context registered under the call's UUID is removed when a sync call ends, on any exception,
 * or when an async result completes.
 */
package cn.com.drabevia.asdk.remoting.plugin;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.annotation.Plugin;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.common.future.IFuture;
import cn.com.drabevia.asdk.common.future.IFutureListener;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.core.configuration.bean.ServiceSetting;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.remoting.plugin.PluginWrapper;
import cn.com.drabevia.asdk.core.remoting.result.AsyncResult;
import cn.com.drabevia.asdk.remoting.ConsumerContext;
import cn.com.drabevia.asdk.remoting.ProviderContext;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

@Plugin(order = 0, type = { "provider", "consumer" })
public class ContextInjectPlugin<T> extends PluginWrapper<T, IContext> {

	@Override
	protected void init() {

	}

	@Override
	public Result invoke(Invocation invocation, IContext ctx) throws RemotingException {
		boolean isProvider = false;
		String uuid = "";
		// Only the URI protocol "provider" counts as the provider side; every other protocol takes
		// the consumer branch.
		if ("provider".equals(getURI().getProtocol())) {
			// Example: with counter at 3 and global sequence "s1", the UUID is "provider-3-s1".
			// releaseContext later removes the context by this string.
			uuid = "provider-" + counter.getAndIncrement() + "-" + invocation.getGlobalSequence();
			ctx.setUUID(uuid);
			ProviderContext.setContext(ctx);
			ProviderContext.getContext().setProtocol(getURI().getParameter(Constants.PROTOCOL_NAME_KEY));
			ProviderContext.getContext().setInlines(invocation.getInline());
			isProvider = true;
			if (logger.isInfoEnabled()) {
				logger.info("Provider context Initialization completed. request sequence is "
						+ invocation.getGlobalSequence() + ", provider uuid is " + uuid);
			}
		} else {
			uuid = "consumer-" + counter.getAndIncrement() + "-" + invocation.getGlobalSequence();
			ctx.setUUID(uuid);
			ctx.setInvocation(invocation);
			ConsumerContext.getContext().setConsuemrContext(ctx);
			if (ConsumerContext.getContext().getAttachments() != null) {
				invocation.addAttachments(ConsumerContext.getContext().getAttachments());
			}
			invocation.setInlines(ConsumerContext.getContext().getInline());
			// This consumer timeout is tried first in configureTimeout(); if it is below 1000 it
			// gets replaced.
			ctx.setTimeout(ConsumerContext.getContext().getTimeout());
			if (logger.isInfoEnabled()) {
				logger.info("Consumer context Initialization completed. request sequence is "
						+ invocation.getGlobalSequence() + ", consumer uuid is " + uuid);
			}
		}
		try {
			configureTimeout(ctx, invocation, isProvider);
			if (logger.isInfoEnabled()) {
				logger.info(String.format("当前请求的流水号：%s，请求方式：%s，默认超时：%sms", ctx.getUUID(), ctx.isAsync() ? "异步" : "同步",
						ctx.getTimeout()));
			}
			Result result = super.invoke(invocation, ctx);
			if (isProvider) {
				afterProviderInvoked(result, invocation, ctx);
			} else {
				afterConsumerInvoked(result, invocation, ctx);
			}
			return result;
		} catch (RemotingException e) {
			// Exceptions release the context even for async calls, because no ReleaseFuture
			// listener was attached. For sync calls the finally block below also runs
			// releaseContext.
			releaseContext(uuid, isProvider);
			throw e;
		} catch (RuntimeException e) {
			releaseContext(uuid, isProvider);
			throw e;
		} finally {
			// Async contexts stay registered; the ReleaseFuture listener removes them when the
			// result completes.
			if (!(ctx.isAsync())) {
				releaseContext(uuid, isProvider);
			}
		}
	}

	private void afterConsumerInvoked(Result result, Invocation invocation, IContext ctx) {
		if (result instanceof AsyncResult) {
			((AsyncResult) result).addListener(new ReleaseFuture(ctx.getUUID(), false));
			// Captured now, so the listener below updates this call's context and not whatever
			// getContext() returns when the future completes.
			final ConsumerContext cContext = ConsumerContext.getContext();
			((AsyncResult) result).addListener(new IFutureListener() {
				@Override
				public void operationCompleted(IFuture future) throws Exception {
					if (future.isSuccess()) {
						cContext.setInlines(result.getInline());
					}
				}
			});
		} else {
			// Synchronous result: inlines are copied back at once. Failed async results skip this
			// copy.
			ConsumerContext.getContext().setInlines(result.getInline());
		}
	}

	private void afterProviderInvoked(Result result, Invocation invocation, IContext ctx) {
		if (result instanceof AsyncResult) {
			((AsyncResult) result).addListener(new ReleaseFuture(ctx.getUUID(), true));
			((AsyncResult) result).addListener(new RspAttachmentsFuture(ProviderContext.getContext()));
		} else {
			Map<String, String> rsp = ProviderContext.getContext().getRspAttaches();
			if (rsp != null) {
				result.setAttachments(rsp);
			}
			// Inlines are set even when the provider context holds none, while attachments are
			// only set when not null.
			result.setInlines(ProviderContext.getContext().getInline());
		}
	}

	// Tries the sources in order until one gives at least 1000 ms: the context's own timeout, the
	// "__timeout__" attachment, the data manager's service setting, the URI timeout, then 60000.
	// Example: ctx 500, attachment "3000" gives 3000.
	private void configureTimeout(IContext ctx, Invocation invocation, boolean isProvider) {
		if (validateTimeout(ctx.getTimeout(), ctx)) {
			return;
		}
		String timeoutStr = invocation.getAttachment("__timeout__");
		long timeout = 0;
		if (StringUtils.isNotBlank(timeoutStr)) {
			// A non-numeric attachment throws NumberFormatException; invoke() catches it as a
			// RuntimeException and releases the context.
			if (validateTimeout(Long.parseLong(timeoutStr), ctx)) {
				return;
			}
		}
		if (getDataManager() != null) {
			ServiceSetting serviceSetting = getDataManager().getServiceSetting(getURI().getService(),
					getURI().getVersion());
			if (serviceSetting != null) {
				if (validateTimeout(serviceSetting.getTimeout(), ctx)) {
					return;
				}
			}
		}
		if (validateTimeout(getURI().getTimeOut(), ctx)) {
			return;
		}
		timeout = 60 * 1000L;
		ctx.setTimeout(timeout);
	}

	// Writes the timeout into ctx only when it is accepted; rejected values leave ctx unchanged.
	private boolean validateTimeout(long timeout, IContext ctx) {
		if (timeout >= 1000) {
			ctx.setTimeout(timeout);
			return true;
		}
		return false;
	}

	@Override
	public void destroy() {
		super.destroy();
	}

	// Listener that removes the call's context by UUID once the async result completes, whether it
	// succeeded or failed.
	private class ReleaseFuture implements IFutureListener {
		private String uuid;
		private boolean isProvider;

		private ReleaseFuture(String uuid, boolean isProvider) {
			this.uuid = uuid;
			this.isProvider = isProvider;
		}

		@Override
		public void operationCompleted(IFuture future) throws Exception {
			if (isProvider) {
			}
			releaseContext(uuid, isProvider);
		}
	}

	// Listener that copies the provider context's response attachments (when not null) and its
	// inlines onto the completed AsyncResult. The future passed in must be that AsyncResult.
	private class RspAttachmentsFuture implements IFutureListener {

		private ProviderContext providerContext;

		public RspAttachmentsFuture(ProviderContext providerContext) {
			this.providerContext = providerContext;
		}

		@Override
		public void operationCompleted(IFuture future) throws Exception {
			Map<String, String> attachments = providerContext.getRspAttaches();
			if (attachments != null) {
				((AsyncResult) future).setAttachments(attachments);
			}
			((AsyncResult) future).setInlines(providerContext.getInline());
		}
	}

	private void releaseContext(String uuid, boolean isProvider) {
		if (isProvider) {
			ProviderContext.removeContext(uuid);
		} else {
			ConsumerContext.removeContext(uuid);
		}
	}

	// Static, so provider and consumer UUIDs across all instances share one increasing sequence.
	private static AtomicLong counter = new AtomicLong();
}
