/*
 * Sends one invocation over HTTP through the helper's RestTemplateDelegate. invoke reads the
 * target, handler and async flag that earlier steps placed in the HttpContext. It builds headers
 * from the global sequence, the attachments and the inline values, and has the handler turn the
 * arguments into a Feign Request plus metadata. call then runs a blocking exchange and wraps the
 * decoded body and the response headers into a Result. asyncCall starts a non-blocking exchange
 * and returns an AsyncResult, which its callbacks complete by the context UUID. Both paths convert
 * Spring's ResponseEntity into a Feign Response, so ResponseExtractor decodes them the same way.
 */
package cn.com.drabevia.asdk.remoting.web.invoker;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.common.exception.SDKErrorCode;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import cn.com.drabevia.asdk.common.spring.util.concurrent.ListenableFuture;
import cn.com.drabevia.asdk.common.spring.util.concurrent.ListenableFutureCallback;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.registry.DiscoveryClient;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.MessageFactory;
import cn.com.drabevia.asdk.core.remoting.Protocol;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.remoting.result.AsyncResult;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import cn.com.drabevia.asdk.http.client.feign.RequestHandlerFactory;
import cn.com.drabevia.asdk.http.client.feign.ResponseExtractor;
import cn.com.drabevia.asdk.http.client.rest.support.ThreadLocalResponse;
import cn.com.drabevia.asdk.remoting.protocol.invoker.AbstractInvoker;
import cn.com.drabevia.asdk.remoting.web.HeaderKeys;
import cn.com.drabevia.asdk.remoting.web.HttpContext;
import cn.com.drabevia.asdk.remoting.web.HttpProtocol;
import cn.com.drabevia.asdk.remoting.web.client.FeignHelper;
import cn.com.drabevia.asdk.remoting.web.client.HeaderTarget;
import cn.com.drabevia.asdk.remoting.web.client.RestTemplateDelegate;

import commons.scannotation.javassist.tools.rmi.RemoteException;

import feign.Request;
import feign.Response;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * <p>
 * Title:HttpInvoker
 * </p>
 * <p>
 * Description:
 * </p>
 *
 * @param <T>
 */
public class HttpInvoker<T> extends AbstractInvoker<T, HttpContext> {

	private HttpProtocol protocol;
	private FeignHelper helper;

	/**
	 * 
	 * @param helper
	 * @param protocol
	 * @param type
	 * @param uri
	 * @param attachment
	 * @param dataManager
	 * @param discovery
	 */
	public HttpInvoker(FeignHelper helper, HttpProtocol protocol, Class<T> type, URI uri, Map<String, String> attachment,
			IDataManager dataManager, DiscoveryClient discovery) {

		super(type, uri, attachment, dataManager, discovery);
		this.protocol = protocol;
		this.helper = helper;
	}

	@Override
	public void destroy() {

	}

	/**
	 * 
	 * invoke
	 * 
	 * @param invocation
	 * @param ctx
	 * @return
	 * @throws RemotingException
	 */
	@Override
	public Result invoke(Invocation invocation, HttpContext ctx) throws RemotingException {
		
		// Clears per-thread response state left by an earlier call before this call starts.
		ThreadLocalResponse.reset();

		// The handler comes from HttpConsumerDelegate.prepare. A missing target or handler fails
		// below with NullPointerException.
		Target target = ctx.getTarget();
		RestTemplateDelegate client = helper.getRestTemplate();
		RequestHandlerFactory.RequestHandler<T> handler = (RequestHandlerFactory.RequestHandler<T>) ctx.getHandler();

		Boolean async = ctx.isAsync();

		if (logger.isDebugEnabled()) {
			StringBuilder builder = new StringBuilder();
			builder.append("发送数据模式 : ");
			builder.append(async);
			logger.debug(builder.toString());
		}

		// Stores the invocation on the context so later steps holding this context can read it.
		ctx.setInvocation(invocation);

		// The global sequence goes in first under Ext-__uuid__, then the attachments, then the
		// inline values; HeaderKeys decides how each is named. The capacity of 4 only sizes the
		// map.
		MultiValueMap<String, String> headers = new LinkedMultiValueMap<String, String>(4);
		headers.add("Ext-__uuid__", invocation.getGlobalSequence());
		HeaderKeys.appendToHeaders(headers, invocation.getAttachments());
		HeaderKeys.appendToHeaders(headers, invocation.getInline());

		RequestHandlerFactory.Meta meta = handler.doWithRequest(invocation.getArguments(),
				new HeaderTarget<T>(getInterface(), target.asURI().toString(), headers));

		if (async) {
			return asyncCall(invocation, meta, client, ctx);
		} else {
			return call(invocation, meta, client, ctx);
		}
	}

	/**
	 * 
	 * call
	 * 
	 * @param invocation
	 * @param meta
	 * @param client
	 * @param ctx
	 * @return
	 * @throws RemotingException
	 */
	private Result call(Invocation invocation, RequestHandlerFactory.Meta meta, RestTemplateDelegate client, HttpContext ctx)
			throws RemotingException {
		// Each Feign header's value list is copied into a new ArrayList inside a Spring
		// HttpHeaders, which is then sent with the raw body bytes.
		Request request = meta.request;
		byte[] body = request.body();
		String method = request.method();
		HttpHeaders headers = new HttpHeaders();

		for (Map.Entry<String, Collection<String>> entry : request.headers().entrySet()) {
			headers.addAll(entry.getKey(), new ArrayList<String>(entry.getValue()));
		}

		HttpEntity<byte[]> entity = new HttpEntity<byte[]>(body, headers);
		try {
			// The Feign method name must match an HttpMethod constant. Otherwise valueOf throws,
			// and that error is wrapped below like any other.
			ResponseEntity<byte[]> response = client.exchange(new java.net.URI(request.url()), HttpMethod.valueOf(method),
					entity, byte[].class);

			// The success result is keyed by the invocation's global sequence, and the body is
			// decoded using meta.metadata.
			Result result = MessageFactory.Helper.createSuccess(invocation.getGlobalSequence(),
					ResponseExtractor.extract(toResponse(response), meta.metadata));

			Map<String, String> attachments = new HashMap<String, String>();
			MultiValueMap<String, String> inlines = new LinkedMultiValueMap<String, String>(4);
			// Headers are read twice. The single-value view, with the first value per name, fills
			// the attachments; the full multi-value headers fill the inlines.
			HeaderKeys.readFromHeaders(response.getHeaders().toSingleValueMap(), attachments);
			HeaderKeys.readFromHeaders(response.getHeaders(), inlines);
			result.setAttachments(attachments);
			result.setInlines(inlines);

			return result;
		} catch (Throwable e) {
			// Any failure becomes a RemotingException with code SDK0000 that keeps the cause. This
			// covers a bad URI, the transport and decoding.
			throw new RemotingException(SDKErrorCode.SDK0000, e.getMessage(), e);
		} finally {

			// The trace note is added in finally, so it is recorded for failed sends as well.
			ctx.addTrace("Http send");
		}
	}

	/**
	 * 
	 * toResponse
	 * 
	 * @param response
	 * @return
	 */
	private Response toResponse(ResponseEntity<byte[]> response) {

		// Status, headers and body are copied into a Feign Response so ResponseExtractor can
		// decode it.
		return Response.builder().status(response.getStatusCodeValue()).headers(toHeaders(response.getHeaders()))
				.body(response.getBody()).build();
	}

	/**
	 * 
	 * toHeaders
	 * 
	 * @param headers
	 * @return
	 */
	private Map<String, Collection<String>> toHeaders(HttpHeaders headers) {

		// Each Spring header list becomes the value collection as it is, with no copy.
		Map<String, Collection<String>> hMap = new HashMap<String, Collection<String>>();
		for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
			hMap.put(entry.getKey(), entry.getValue());
		}

		return hMap;
	}

	/**
	 * 
	 * asyncCall
	 * 
	 * @param invocation
	 * @param meta
	 * @param client
	 * @param ctx
	 * @return
	 */
	private AsyncResult asyncCall(final Invocation invocation, final RequestHandlerFactory.Meta meta, RestTemplateDelegate client,
			final HttpContext ctx) {

		Request request = meta.request;
		byte[] body = request.body();
		String method = request.method();
		HttpHeaders headers = new HttpHeaders();

		for (Map.Entry<String, Collection<String>> entry : request.headers().entrySet()) {
			headers.addAll(entry.getKey(), new ArrayList<String>(entry.getValue()));
		}

		HttpEntity<byte[]> entity = new HttpEntity<byte[]>(body, headers);
		// Registered under the context UUID before the request leaves, so an early answer finds it.
		AsyncResult asyncResult = new AsyncResult(ctx.getUUID(), ctx.getTimeout());
		try {
			ListenableFuture<ResponseEntity<byte[]>> response = client.asyncExchange(new java.net.URI(request.url()),
					HttpMethod.valueOf(method), entity, byte[].class);
			// The callbacks reach the caller's handle only through the static
			// AsyncResult.responseReceived and AsyncResult.exceptionCaught, keyed by the context
			// UUID.
			response.addCallback(new ListenableFutureCallback<ResponseEntity<byte[]>>() {

				@Override
				public void onSuccess(ResponseEntity<byte[]> response) {

					// Reading headers, building the result and decoding all happen inside this
					// try. Any throw is routed to onFailure, so the handle is completed with the
					// error instead of a result.
					try {
						Map<String, String> attachments = new HashMap<String, String>();
						MultiValueMap<String, String> inlines = new LinkedMultiValueMap<String, String>(4);
						HeaderKeys.readFromHeaders(response.getHeaders().toSingleValueMap(), attachments);
						HeaderKeys.readFromHeaders(response.getHeaders(), inlines);

						Result result = MessageFactory.Helper.createSuccess(invocation.getGlobalSequence(),
								ResponseExtractor.extract(toResponse(response), meta.metadata));
						result.setAttachments(attachments);
						result.setInlines(inlines);

						AsyncResult.responseReceived(ctx.getUUID(), result);
					} catch (Throwable e) {
						onFailure(e);
					}

				}

				@Override
				public void onFailure(Throwable ex) {

					AsyncResult.exceptionCaught(ctx.getUUID(), ex);
				}
			});

			// The caller gets the handle keyed by the context UUID. The callbacks above complete it
			// by that same UUID, and the context timeout is passed to it.
			return asyncResult;
		} catch (Throwable e) {
			// A failure while starting the exchange is rethrown as a RemoteException that carries
			// only the message.
			throw new RemoteException(e.getMessage());
		}

	}

	/**
	 * 
	 * protocol
	 * 
	 * @return
	 */
	@Override
	public Protocol<HttpContext> protocol() {
		return protocol;
	}

}
