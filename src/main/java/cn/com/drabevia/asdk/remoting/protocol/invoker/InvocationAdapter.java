/*
 * Bridges incoming calls to an invoker. For each call it builds a context from the invoker's
 * protocol, lets subclasses enrich it, and invokes. Asynchronous replies are handed to AsyncResult
 * by uuid. A second entry point accepts the Invocation type from the cn.com.drabevia.sdk package
 * and converts it through compatible.
 */
package cn.com.drabevia.asdk.remoting.protocol.invoker;

import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.remoting.result.AsyncResult;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

public abstract class InvocationAdapter<T extends IContext> {

	protected final Logger logger = LoggerFactory.getLogger(getClass());
	protected final Invoker<?, T> invoker;
	
	protected InvocationAdapter(Invoker<?, T> invoker) {
		this.invoker = invoker;
	}

	/**
	 * The context is built, traced, then passed through contextInit with the extra arguments, and
	 * the invoker URI's host is added to the result attachments as sdk_server_ip. A null invoker
	 * ends in NullPointerException.
	 */
	protected Result onInvoke(Invocation invocation, Object...inits) throws RemotingException {
		if (invoker != null) {
			Result result = invoker.invoke(invocation, contextInit(createContext(invocation), inits));
			// 返回服务端IP
			String host = invoker.getURI().getHost();
			result.getAttachments().put("sdk_server_ip", host);
			return result;
		}
		throw new NullPointerException();
	}

	/**
	 * Hook that returns the context unchanged by default.
	 */
	protected T contextInit(T context, Object... inits) {
		return context;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private T createContext(Invocation invocation) {
		// The raw cast is needed because buildContext takes Invoker<?, IContext> and generic types
		// are invariant; the result is assumed to be a T.
		T ctx = invoker.protocol().buildContext((Invoker<?, IContext>) (Invoker) invoker, invocation, null, null);
		ctx.addTrace("context init");
		return ctx;
	}

	/**
	 * A blank uuid means nothing is notified. Otherwise a result carrying an exception fails the
	 * pending call, and any other result completes it.
	 */
	protected void onReturn(String uuid, Result messagebody) {
		if (StringUtils.isBlank(uuid)) {
			return ;
		}
		Throwable throwable = messagebody.getException();
		if (throwable != null) {
			AsyncResult.exceptionCaught(uuid, throwable);
		} else {
			AsyncResult.responseReceived(uuid, messagebody);
		}
		
	}
	
	/**
	 * Converts through compatible and skips both contextInit and the sdk_server_ip attachment.
	 */
	protected Result onInvoke(cn.com.drabevia.sdk.core.remoting.Invocation invocation) throws RemotingException {
		if (invoker != null) {
			Invocation newInvocation = compatible(invocation);
			return invoker.invoke(newInvocation, createContext(newInvocation));
		}
		throw new NullPointerException();
	}

	protected abstract Invocation compatible(
			cn.com.drabevia.sdk.core.remoting.Invocation invocation);
}
