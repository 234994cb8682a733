/*
 * Performs one HTTP call by reflectively invoking the invocation's method on
 * GenericRestOperations. First it rewrites the URL argument to point at the target chosen by the
 * balancer. It then moves the user headers, the attachments, the inline values and the global
 * sequence into thread-bound headers. After the call, attachments and inline values are read back
 * from the thread-local response headers. A ListenableFuture is answered later through
 * AsyncResult, keyed by the context UUID, and any other return value becomes the Result directly.
 */
package cn.com.drabevia.asdk.remoting.web.invoker;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import cn.com.drabevia.asdk.common.spring.util.concurrent.ListenableFuture;
import cn.com.drabevia.asdk.common.spring.util.concurrent.ListenableFutureCallback;
import cn.com.drabevia.asdk.common.util.QueryStringDecoder;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.common.web.QueryStringEncoder;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.registry.DiscoveryClient;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.MessageFactory;
import cn.com.drabevia.asdk.core.remoting.Protocol;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.remoting.result.AsyncResult;
import org.springframework.http.client.ClientHttpResponse;
import cn.com.drabevia.asdk.http.client.rest.RestTemplate;
import cn.com.drabevia.asdk.http.client.rest.support.ThreadLocalResponse;
import cn.com.drabevia.asdk.remoting.ConsumerContext;
import cn.com.drabevia.asdk.remoting.protocol.invoker.AbstractInvoker;
import cn.com.drabevia.asdk.remoting.web.HeaderKeys;
import cn.com.drabevia.asdk.remoting.web.HttpContext;
import cn.com.drabevia.asdk.remoting.web.HttpProtocol;
import cn.com.drabevia.asdk.remoting.web.client.GenericRestOperations;

import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class GenericHttpInvoker<T> extends AbstractInvoker<T, HttpContext> {

	private HttpProtocol protocol;
	private GenericRestOperations operations;

	public GenericHttpInvoker(GenericRestOperations operations, HttpProtocol protocol, Class<T> type,
			URI url, Map<String, String> attachment, IDataManager dataManager,
			DiscoveryClient discovery) {
		super(type, url, attachment, dataManager, discovery);
		this.protocol = protocol;
		this.operations = operations;
	}

	@Override
	public Result invoke(Invocation invocation, HttpContext ctx) throws RemotingException {

		// Clears the previous response on this thread, so the header reads below see only this
		// call's response.
		ThreadLocalResponse.reset();
		Target target = ctx.getTarget();
		ctx.setInvocation(invocation);
		// A copy, so that a retry of this invocation still finds the URL and the user headers.
		Object[] args = invocation.getArguments().clone();
		// Argument 0 must be the URL (a java.net.URI or a string) and argument 1 the user header
		// map. The operations' method signatures must keep this order.
		args[0] = reconstructURI(args[0], target);

		@SuppressWarnings("unchecked")
		Map<String, String> userHeaders = (Map<String, String>) args[1];
		args[1] = null; // userHeaderindex 是1 实在只能这么干了 这样header就不用传了

		MultiValueMap<String, String> headers = new LinkedMultiValueMap<String, String>(4);

		// A null or empty header map adds nothing.
		if (userHeaders != null && userHeaders.isEmpty() == false) {
			for (Map.Entry<String, String> entry : userHeaders.entrySet()) {
				headers.add(entry.getKey(), entry.getValue());
			}
		}

		HeaderKeys.appendToHeaders(headers, invocation.getAttachments());
		HeaderKeys.appendToHeaders(headers, invocation.getInline());
		// The global sequence is always sent as the Ext-__uuid__ header.
		headers.add("Ext-__uuid__", invocation.getGlobalSequence());
		// 设置请求头
		RestTemplate.setHeaders(headers);
		try {
			// make consumer context available to result callback
			ConsumerContext consumerContext = ConsumerContext.getContext();
			Object ret = ctx.meta().getMethod().invoke(this.operations, args);
			if (ret instanceof ListenableFuture) {
				// The adapter is returned at once. The callbacks below complete it through
				// AsyncResult under the same context UUID.
				final ListenableFutureAdapter asyncResult = new ListenableFutureAdapter(ctx.getUUID(), ctx.getTimeout(),
						consumerContext);
				((ListenableFuture<Object>) ret).addCallback(new ListenableFutureCallback<Object>() {

					@Override
					public void onSuccess(Object rsp) {
						try {
							Map<String, String> attachments = new HashMap<String, String>();
							MultiValueMap<String, String> inline = new LinkedMultiValueMap<String, String>(4);
							ClientHttpResponse in = ThreadLocalResponse.localRsp();
							// The response may be missing on the callback thread. The result then
							// carries empty attachments and inlines.
							if (in != null) {
								HeaderKeys.readFromHeaders(in.getHeaders().toSingleValueMap(), attachments);
								HeaderKeys.readFromHeaders(in.getHeaders(), inline);
							}
							Result result = MessageFactory.Helper.createSuccess(invocation.getGlobalSequence(), rsp);
							result.setAttachments(attachments);
							result.setInlines(inline);
							AsyncResult.responseReceived(ctx.getUUID(), result);
						} catch (Throwable e) {
							// A failure while building the result is routed to onFailure, so the
							// pending call still completes with an exception.
							this.onFailure(e);
						}
					}

					@Override
					public void onFailure(Throwable ex) {
						AsyncResult.exceptionCaught(ctx.getUUID(), new RemotingException(ex.getMessage(), ex));
					}
				});
				return asyncResult;
			} else {
				Map<String, String> attachments = new HashMap<String, String>();
				MultiValueMap<String, String> inline = new LinkedMultiValueMap<String, String>(4);
				// The synchronous path expects the call to have set the thread-local response.
				// Attachments take one value per header, while inlines keep every value.
				HeaderKeys.readFromHeaders(ThreadLocalResponse.localRsp().getHeaders().toSingleValueMap(), attachments);
				HeaderKeys.readFromHeaders(ThreadLocalResponse.localRsp().getHeaders(), inline);
				Result result = MessageFactory.Helper.createSuccess(invocation.getGlobalSequence(), ret);
				result.setAttachments(attachments);
				result.setInlines(inline);
				return result;
			}
		} catch (InvocationTargetException e) {
			// Unwraps the reflection wrapper, so the exception thrown by the operations, such as
			// an HTTP status exception, becomes the cause.
			throw new RemotingException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new RemotingException(e);
		} finally {
			// The trace entry is added whether the call returns or throws.
			ctx.addTrace("Http send");
		}
	}

	/*
	 * 通过URI 重新构建目标地址
	 */
	private Object reconstructURI(Object str, Target target) {
		String host = null;
		Integer port = null;
		String scheme = null;
		String path = null;
		String auth = null;
		String query = null;
		String fragment = null;
		String other = null;
		if (str instanceof java.net.URI) {
			java.net.URI uri = (java.net.URI) str;
			host = uri.getHost();
			port = uri.getPort();
			scheme = uri.getScheme();
			auth = uri.getRawUserInfo();
			path = uri.getRawPath();
			query = uri.getRawQuery();
			fragment = uri.getRawFragment();

		} else {
			String uriStr = str.toString();
			int index = uriStr.indexOf("://");
			if (index != -1) {
				try {
					int spi = uriStr.indexOf('/', index + 3);
					java.net.URI main = null;
					main = new java.net.URI(uriStr);

					host = main.getHost();
					port = main.getPort();
					scheme = main.getScheme();
					auth = main.getRawUserInfo();
					path = main.getRawPath();
					query = main.getRawQuery();
					fragment = main.getRawFragment();

				} catch (URISyntaxException e) {
					throw new RuntimeException(e.getMessage(), e);
				}
			}
		}
		if (host != null && port != null && scheme != null && host.equals(target.host())
				&& port.intValue() == target.port() && scheme.equals(target.scheme())) {
			return str;
		}
		host = target.host();
		port = target.port();
		scheme = target.scheme();
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(scheme).append("://");
			if (StringUtils.isNotBlank(auth)) {
				sb.append(auth).append("@");
			}
			sb.append(host);
			// A port of -1 means there is no port, so ":port" is left out.
			if (port.intValue() >= 0) {
				sb.append(":").append(port);
			}
			if (StringUtils.isNotBlank(path)) {
				sb.append(path);
			}

			if (StringUtils.isNotBlank(query)) {

				// The query is decoded and encoded again by encodeQuery before it is appended.
				query = encodeQuery(query);

				sb.append("?").append(query);
			}
			if (StringUtils.isNotBlank(fragment)) {
				sb.append("#").append(fragment);
			}

			if (StringUtils.isNotBlank(other)) {
				sb.append(other);

			}
			// The rebuilt value keeps the input's kind: a String yields a String, and anything
			// else yields a java.net.URI.
			if (str instanceof String) {
				return sb.toString();
			} else {
				return new java.net.URI(sb.toString());
			}

		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Splits on "&" and then on the first "=", and encodes the decoded names and values once. For
	 * example, "a=1&b" adds (a,"1") and (b,""), and "x=a%20b==" adds (x,"a b==").
	 */
	private String encodeQuery(String query) {
		if (StringUtils.isEmpty(query)) {
			return query;
		}
		// The encoder gets an empty path, and substring(1) removes the first character of its
		// output, the separator before the parameters.
		QueryStringEncoder encoder = new QueryStringEncoder("");
		String[] params = query.split("&");
		for (String param : params) {
			String[] kv = param.split("=", 2);
			encoder.addParam(QueryStringDecoder.urlDecode(kv[0], StandardCharsets.UTF_8, true),
					kv.length == 2 ? QueryStringDecoder.urlDecode(kv[1], StandardCharsets.UTF_8, true) : "");
		}
		return encoder.toString().substring(1);
	}

	@Override
	public void destroy() {

	}

	@Override
	public Protocol<HttpContext> protocol() {

		return protocol;
	}

}
