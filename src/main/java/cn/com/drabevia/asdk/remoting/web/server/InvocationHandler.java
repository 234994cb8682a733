/*
 * Base for web handlers that turn an HTTP exchange into a remoting invocation and write the result
 * back. createInvocaton takes the service and scenario from the first two path segments and copies
 * headers and request details into attachments. contextInit stores the context and resolved
 * charset on the exchange so sendResponse can find them later. onInvoke turns any thrown error
 * into a failed result. response writes at once or, for an AsyncResult, from a listener when it
 * completes; values are encoded by type and failures go to a JSONMappingHandler.
 */
package cn.com.drabevia.asdk.remoting.web.server;

import cn.com.drabevia.asdk.common.ServiceLoader;
import cn.com.drabevia.asdk.common.future.IFuture;
import cn.com.drabevia.asdk.common.future.IFutureListener;
import org.springframework.core.MethodParameter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import cn.com.drabevia.asdk.common.spring.util.ObjectUtils;
import cn.com.drabevia.asdk.common.spring.util.StreamUtils;
import cn.com.drabevia.asdk.common.util.ByteBufferUtils;
import cn.com.drabevia.asdk.common.util.QueryStringDecoder;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.MessageFactory;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.remoting.result.AsyncResult;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.server.PathContainer;
import org.springframework.http.server.RequestPath;
import cn.com.drabevia.asdk.http.server.ServerHttpResponse;
import org.springframework.web.server.ResponseStatusException;
import cn.com.drabevia.asdk.http.server.web.ServerWebExchange;
import cn.com.drabevia.asdk.http.server.web.WebHandler;
import cn.com.drabevia.asdk.remoting.protocol.invoker.InvocationAdapter;
import cn.com.drabevia.asdk.remoting.web.HeaderKeys;
import cn.com.drabevia.asdk.remoting.web.HttpContext;
import cn.com.drabevia.asdk.remoting.web.HttpResponse;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * HTTP服务调用处理基类<br>
 * 负责构造调用对象并输出响应结果
 */
abstract class InvocationHandler extends InvocationAdapter<HttpContext> implements WebHandler {

	protected final Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Resolved once per handler instance from the service loader and used to build every
	 * invocation.
	 */
	protected MessageFactory messageFactory = ServiceLoader.getServiceLoader(MessageFactory.class)
			.getAdaptiveService("true");
	/**
	 * Renders failed results as a status code plus a JSON error body.
	 */
	private ExceptionHandler handler = new JSONMappingHandler();
	private Gson gson = new Gson();

	protected InvocationHandler(Invoker<?, HttpContext> invoker) {
		super(invoker);
	}

	/**
	 * 初始化Context<br>
	 * <ol>
	 * <li>设置Exchange属性，主要用于请求编码、编码类型参数存储</li>
	 * <li>设置请求字符编码，请求类型等配置</li>
	 * </ol>
	 * 
	 * @param context 上下文
	 * @param inits   初始化参数，第一个为请求交换对象
	 */
	@Override
	protected HttpContext contextInit(HttpContext context, Object... inits) {
		// The first init argument must be the exchange; any other type fails the cast.
		ServerWebExchange exchange = (ServerWebExchange) inits[0];
		// Stored on the exchange so sendResponse, which receives only the exchange, can read this
		// context's charset later.
		exchange.setAttribute(AttributeKeys.CONTEXT, context);
		String charset = getCharset(exchange);
		context.setCharset(charset);
		context.setMethod(exchange.getRequest().getMethodValue());
		return context;
	}

	/**
	 * 调用出现异常时返回失败结果
	 */
	@Override
	protected Result onInvoke(Invocation invocation, Object... inits) {
		try {
			return super.onInvoke(invocation, inits);
		} catch (Throwable e) {
			// The failure is wrapped with the invocation's global sequence instead of being
			// thrown, so callers always get a Result.
			return MessageFactory.Helper.createFailed(invocation.getGlobalSequence(), e);
		}
	}

	private static String getCharset(ServerWebExchange exchange) {
		// Cached on the exchange, so the header is parsed once per request.
		String charset = (String) exchange.getAttribute(AttributeKeys.CHARSET);
		if (charset != null) {
			return charset;
		}

		// Default when the Content-Type header is absent or has no charset parameter.
		charset = "UTF-8";
		HttpHeaders headers = exchange.getRequest().getHeaders();
		if (headers.containsKey("Content-Type")) {
			String contentType = headers.getFirst("Content-Type");
			String[] args = null;
			args = contentType.split(";");
			for (String str : args) {
				// Each parameter is checked and a later charset part overrides an earlier one. For
				// example, text/plain; charset="GBK" yields GBK once the quotes and spaces are
				// stripped.
				if (str.trim().toLowerCase().startsWith("charset")) {
					charset = str.substring(str.indexOf("=") + 1).trim().replace("\"", "");
				}
			}
		}

		exchange.setAttribute(AttributeKeys.CHARSET, charset);
		return charset;
	}

	protected void response(Result result, ServerWebExchange exchange) {
		// An async result is written by the listener when its future completes, so this method can
		// return before the response is sent.
		if (result instanceof AsyncResult) {
			((AsyncResult) result).addListener(new FutureResult(exchange));
		} else {
			sendResponse(result, exchange);
		}
	}

	private class FutureResult implements IFutureListener {
		private ServerWebExchange exchange;

		FutureResult(ServerWebExchange exchange) {
			this.exchange = exchange;
		}

		@Override
		public void operationCompleted(IFuture future) throws Exception {
			// The completed future is itself the Result to send.
			sendResponse((Result) future, exchange);
		}

	}

	private void sendResponse(Result result, ServerWebExchange exchange) {
		try {
			HttpContext context = (HttpContext) exchange.getAttribute(AttributeKeys.CONTEXT);
			String charset = context.getCharset();

			ServerHttpResponse response = exchange.getResponse();
			OutputStream body = response.getBody();
			HttpHeaders headers = response.getHeaders();

			// Result attachments and inline values are copied into the response headers before the
			// body is written, for success and failure alike.
			HeaderKeys.appendToHeaders(headers, result.getAttachments());
			HeaderKeys.appendToHeaders(headers, result.getInline());

			if (result.hasException()) {
				handler.handle(response, result.getException(), charset);
			} else {
				Object ret = result.getResult();
				// An HttpResponse supplies its own headers, body and status and is written as is,
				// skipping type-based encoding.
				if (ret instanceof HttpResponse) {
					headers.addAll(((HttpResponse) ret).getHeaders());
					body.write(((HttpResponse) ret).getBody());
					response.setStatusCode(((HttpResponse) ret).getStatus());
					response.flush();
					response.close();
					return;
				}

				// 对返回结果进行编码
				byte[] out = toBytes(ret, charset, headers);
				response.getBody().write(out);
			}
			response.close();
		} catch (Throwable e) {
			logger.error("Failed to send response.", e);
			exchange.getResponse().close();
		}
	}

	private byte[] toBytes(Object result, String charset, HttpHeaders headers) throws IOException {
		// A null result is written as an empty string.
		if (result == null) {
			result = "";
		}
		// Type checks run in order. Base types go out as plain text; byte arrays, input streams
		// and byte buffers as octet streams; anything else as JSON via Gson in the request
		// charset.
		if (ObjectUtils.isBaseType(result)) {
			headers.setContentType(MediaType.TEXT_PLAIN);
			return result.toString().getBytes(charset);
		}

		// 二进制流
		if (result instanceof byte[]) {
			headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
			return (byte[]) result;
		}

		// 输入流
		if (result instanceof InputStream) {
			headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
			return StreamUtils.copyToByteArray((InputStream) result, true);
		}

		if (result instanceof ByteBuffer) {
			headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
			return ByteBufferUtils.readFully((ByteBuffer) result);
		}

		// 对象GSON数据
		headers.setContentType(MediaType.valueOf("application/json;charset=" + charset));
		return gson.toJson(result).getBytes(charset);
	}

	protected Invocation createInvocaton(ServerWebExchange exchange, Class<?>[] params, Object[] args,
			Map<String, String> attachment) {
		RequestPath path = exchange.getRequest().getPath();
		// Only path segments are kept. For example, /order/create/x gives order as the service and
		// create as the scenario, and later segments are ignored.
		List<PathContainer.Element> elements = filter(path.pathWithinApplication().elements());
		// Fewer than two segments, such as /order, yields no invocation.
		if (elements.size() < 2) {
			return null;
		}
		// Service and scenario both take the version from the invoker's URI.
		String version = invoker.getURI().getVersion();
		String service = elements.get(0).value();
		String serviceVersion = version;
		String scenario = elements.get(1).value();
		String scenarioVersion = version;

		if (attachment == null) {
			attachment = new HashMap<>(4);
		}
		MultiValueMap<String, String> inlines = new LinkedMultiValueMap<>(4);
		HttpHeaders httpHeaders = exchange.getRequest().getHeaders();
		// The same headers are read twice: once into single-value attachments and once into
		// multi-value inlines.
		HeaderKeys.readFromHeaders(httpHeaders, attachment);
		HeaderKeys.readFromHeaders(httpHeaders, inlines);
		attachment.put("X-Span-Uri", exchange.getRequest().getPath().pathWithinApplication().value());
		attachment.put("http_version", exchange.getRequest().getVersion());
		attachment.put("http_method", exchange.getRequest().getMethodValue());
		Charset charset = Charset.forName(getCharset(exchange));
		// The whole request URI is URL-decoded with the request charset and stored as the query
		// attachment.
		attachment.put("http_query",
				QueryStringDecoder.urlDecode(exchange.getRequest().getURI().toString(), charset, true));
		// This header value is handed to the message factory along with the arguments; it is null
		// when the header is absent.
		String uuid = httpHeaders.getFirst("Ext-__uuid__");
		Invocation invocation = messageFactory.createInvocation(service, serviceVersion, scenario, scenarioVersion, args,
				uuid);
		invocation.setAttachments(attachment);
		invocation.setInlines(inlines);
		return invocation;
	}

	private List<PathContainer.Element> filter(List<PathContainer.Element> elements) {
		// Drops separator elements. For example, /a/b has the elements separator, a, separator, b
		// and yields [a, b].
		List<PathContainer.Element> eles = new ArrayList<>();
		Iterator<PathContainer.Element> iterator = elements.iterator();
		while (iterator.hasNext()) {
			PathContainer.Element ele = iterator.next();
			if (ele instanceof PathContainer.PathSegment) {
				eles.add(ele);
			}
		}
		return eles;
	}

	/**
	 * Returns the declared parameter types in the same order as the given parameters.
	 */
	protected static Class<?>[] toClasses(MethodParameter[] params) {
		Class<?>[] cls = new Class[params.length];
		for (int i = 0; i < params.length; i++) {
			cls[i] = params[i].getParameterType();
		}
		return cls;
	}

	@Override
	protected Invocation compatible(cn.com.drabevia.sdk.core.remoting.Invocation invocation) {
		// Invocations of the older cn.com.drabevia.sdk type are rejected with 400.
		throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "unsupported request type");
	}

}
