/*
 * Serves one typed service method over HTTP. The constructor caches a MethodParameter and a Param
 * lookup for each parameter position. handle binds the request to argument values and builds an
 * invocation from the parameter classes. It then runs that invocation through the invoker via
 * onInvoke and writes the result. Named parameters come from the query merged with any url-encoded
 * form body, and each unnamed parameter is read from the whole body.
 */
package cn.com.drabevia.asdk.remoting.web.server;

import cn.com.drabevia.asdk.common.spring.util.StreamUtils;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.data.binder.web.WebDataBinderFactory;
import cn.com.drabevia.asdk.http.server.ServerHttpRequest;
import cn.com.drabevia.asdk.http.server.web.ServerWebExchange;
import cn.com.drabevia.asdk.remoting.web.HttpContext;

import com.google.gson.Gson;
import feign.Param;
import io.netty.handler.codec.http.QueryStringDecoder;
import org.springframework.core.MethodParameter;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.util.ClassUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.server.ResponseStatusException;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;

/**
 * 类型化服务方法调用处理类<br>
 * Binds the request to the method's parameters in the consumer's format (RestEncoder): named
 * parameters ({@link Param}) from a url-encoded form or the query, a single unnamed parameter from
 * the body (raw bytes, plain text for base types, JSON otherwise).
 */
class MethodInvocationHandler extends InvocationHandler {

	private final Class<?> target;
	private final Method method;
	private final MethodParameter[] params;
	private final Param[] names;
	private final WebDataBinderFactory binderFactory;
	private final Gson gson = new Gson();

	MethodInvocationHandler(Class<?> target, Method method, Invoker<?, HttpContext> invoker,
			WebDataBinderFactory binderFactory) {
		super(invoker);
		this.target = target;
		this.method = method;
		this.binderFactory = binderFactory;
		// params and names are parallel arrays indexed by parameter position, filled once here and
		// only read afterwards.
		this.params = new MethodParameter[method.getParameterCount()];
		this.names = new Param[params.length];
		for (int i = 0; i < params.length; i++) {
			params[i] = new MethodParameter(method, i);
			names[i] = findName(method, i);
		}
	}

	/**
	 * The parameter's {@link Param}, on the method itself or on the interface method it implements.
	 */
	private static Param findName(Method method, int index) {
		// The method's own annotation wins; interfaces are searched only while none is found, and
		// the first interface that declares a method with the same name, parameter types and
		// annotation supplies it.
		Param name = method.getParameters()[index].getAnnotation(Param.class);
		for (Class<?> type : ClassUtils.getAllInterfacesForClass(method.getDeclaringClass())) {
			if (name != null) {
				break;
			}
			try {
				name = type.getMethod(method.getName(), method.getParameterTypes()).getParameters()[index]
						.getAnnotation(Param.class);
			} catch (NoSuchMethodException e) {
				// not a method of this interface
			}
		}
		return name;
	}

	@Override
	public void handle(ServerWebExchange exchange) {
		Object[] args;
		try {
			args = bind(exchange);
		} catch (Exception e) {
			// Any failure while binding (reading, JSON parsing or conversion) is reported as 400
			// Bad Request, naming the class and method with the cause's message.
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Failed to read the arguments of "
					+ target.getName() + "." + method.getName() + ": " + e.getMessage(), e);
		}
		Invocation invocation = createInvocaton(exchange, toClasses(params), args, new HashMap<String, String>());
		Result result = onInvoke(invocation, exchange);
		response(result, exchange);
	}

	private Object[] bind(ServerWebExchange exchange) throws Exception {
		ServerHttpRequest request = exchange.getRequest();
		// The body is read once into memory because the same bytes serve both form decoding and
		// every unnamed parameter.
		byte[] body = StreamUtils.copyToByteArray(request.getBody(), true);
		MediaType type = request.getHeaders().getContentType();
		// The content type's charset is used, and UTF-8 when the type or its charset is absent.
		Charset charset = type != null && type.getCharset() != null ? type.getCharset() : Charset.forName("UTF-8");
		Object[] args = new Object[params.length];

		// Form values are appended after the query values, so for a name present in both, a
		// single-valued parameter takes the query value.
		MultiValueMap<String, String> named = new LinkedMultiValueMap<>(request.getQueryParams());
		if (type != null && MediaType.APPLICATION_FORM_URLENCODED.includes(type)) {
			// The same decoder as the request's query parameters.
			new QueryStringDecoder(new String(body, charset), charset, false).parameters().forEach(named::addAll);
		}

		for (int i = 0; i < params.length; i++) {
			Param name = names[i];
			Class<?> cls = params[i].getParameterType();
			if (name != null) {
				List<String> values = named.get(name.value());
				// An array or List parameter gets every value as a String array, any other type
				// only the first; for example, id=3&id=4 binds 3 to an int and [3, 4] to an int[],
				// and an absent name binds null.
				args[i] = values == null ? null
						: binderFactory.convertIfNecessary(cls.isArray() || List.class.isAssignableFrom(cls)
								? values.toArray(new String[0]) : values.get(0), cls);
			} else if (cls == byte[].class) {
				// A byte[] parameter receives the raw body, even when it is empty.
				args[i] = body;
			} else if (body.length == 0) {
				// Every other unnamed type gets null on an empty body, without any parsing.
				args[i] = null;
			} else if (cls == String.class || ClassUtils.isPrimitiveOrWrapper(cls)) {
				args[i] = binderFactory.convertIfNecessary(new String(body, charset), cls);
			} else {
				// The generic parameter type is passed so that a parameter such as List<Foo> is
				// filled with Foo elements.
				args[i] = gson.fromJson(new String(body, charset), params[i].getGenericParameterType());
			}
		}
		return args;
	}

}
