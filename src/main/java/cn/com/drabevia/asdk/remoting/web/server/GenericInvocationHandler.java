/*
 * Handles a generic route by reading the whole request body into memory and invoking the service
 * with three arguments: the request headers, a copy of the query parameters, and the body bytes.
 * The result is written through the base class, either at once or when an async result completes.
 */
package cn.com.drabevia.asdk.remoting.web.server;

import cn.com.drabevia.asdk.common.spring.util.StreamUtils;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.Result;
import org.springframework.http.HttpStatus;
import cn.com.drabevia.asdk.http.server.ServerHttpRequest;
import org.springframework.web.server.ResponseStatusException;
import cn.com.drabevia.asdk.http.server.web.ServerWebExchange;
import cn.com.drabevia.asdk.remoting.web.HttpContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通用调用处理类<br>
 * 以请求头、查询参数与请求体作为调用参数
 */
class GenericInvocationHandler extends InvocationHandler {

	protected GenericInvocationHandler(Invoker<?, HttpContext> invoker) {
		super(invoker);
	}

	@Override
	public void handle(ServerWebExchange exchange) {
		ServerHttpRequest request = exchange.getRequest();
		// Left empty here; createInvocaton fills it from the headers and request details.
		Map<String, String> attachment = new HashMap<>();
		List<Object> args = new ArrayList<>();
		try {
			byte[] body = StreamUtils.copyToByteArray(request.getBody(), true);
			args.add(request.getHeaders());
			Map<String, List<String>> query = new HashMap<>(request.getQueryParams());
			args.add(query);
			args.add(body);

			Result result = onInvoke(
					createInvocaton(exchange, null, args.toArray(new Object[0]), attachment),
					exchange);
			response(result, exchange);
			return;
		} catch (Exception e) {
			// Any failure while reading or invoking becomes a 500 carrying the exception's
			// message.
			throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage(), e);
		}
	}

}
