/*
 * Performs the load-balancer step for HTTP calls: it puts the chosen server's target on the
 * HttpContext and delegates to the wrapped invoker. Its static block registers one resolver with
 * RetryableException for HTTP client (4xx) and server (5xx) error exceptions. The resolver decides
 * by status code whether a call is retried on the same server or on the next one.
 */
package cn.com.drabevia.asdk.remoting.web.invoker;

import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.remoting.loadbalance.BalanceInvoker;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import cn.com.drabevia.asdk.remoting.protocol.invoker.loadbalancer.ExceptionResolver;
import cn.com.drabevia.asdk.remoting.protocol.invoker.loadbalancer.RetryableException;
import cn.com.drabevia.asdk.remoting.web.HttpContext;

public class HttpBalanceInvoker<T> implements BalanceInvoker<T, TargetRibbonServer> {

	static {
		// Runs once when the class is loaded, so the retry rules exist from the first time this
		// invoker is used.
		HttpRetryResolver retryResolver = new HttpRetryResolver();
		RetryableException.setResolver(HttpClientErrorException.class, retryResolver);
		RetryableException.setResolver(HttpServerErrorException.class, retryResolver);
	}

	private static class HttpRetryResolver implements ExceptionResolver {

		@Override
		public boolean canSame(Throwable e) {
			if (e instanceof HttpClientErrorException) {
				// 429 http状态可以进行重试(和业务无关，一般是网关限流导致） 404 do not retry
				HttpClientErrorException clientErrorException = (HttpClientErrorException) e;
				// Only 429 allows a retry on the same server. Other 4xx codes, such as 404, give
				// false.
				return clientErrorException.getStatusCode() == HttpStatus.TOO_MANY_REQUESTS;
			}
			return false;
		}

		@Override
		public boolean canNext(Throwable e) {
			// Moving to the next server is allowed for 429 and 503. Other 5xx codes, such as 500,
			// are not retried.
			if (canSame(e)) {
				return true;
			}

			if (e instanceof HttpServerErrorException) {
				HttpServerErrorException clientErrorException = (HttpServerErrorException) e;
				return clientErrorException.getStatusCode() == HttpStatus.SERVICE_UNAVAILABLE;
			}

			return false;
		}

	}

	@Override
	public Result invoke(Invoker<T, ? extends IContext> invoker, TargetRibbonServer instance, Invocation invocation,
			IContext ctx) throws RemotingException {
		HttpContext context = ((HttpContext) ctx);
		// The target must be set before invoke, because GenericHttpInvoker reads it to rewrite the
		// URL.
		context.setTarget(instance.target());
		return ((Invoker) invoker).invoke(invocation, context);
	}

}
