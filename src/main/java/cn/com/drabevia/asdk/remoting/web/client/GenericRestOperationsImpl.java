/*
 * Maps the header-aware GenericRestOperations calls onto a blocking RestTemplate and an
 * AsyncRestTemplate that share one Netty request factory. Calls that carry a body pass the
 * caller's header map through appendHeaders, which puts the headers into an HttpEntity. GET,
 * DELETE and OPTIONS calls hand the headers to the static RestTemplate.setHeaders before the
 * request is sent. start() must run before any operation, because it builds the factory (with SSL
 * when the URI's runtime parameters enable it) and both templates; stop() releases the blocking
 * template. The GenericReference entry point $invoker is not supported by this class.
 */
package cn.com.drabevia.asdk.remoting.web.client;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;
import org.springframework.util.LinkedMultiValueMap;
import cn.com.drabevia.asdk.common.spring.util.concurrent.ListenableFuture;
import cn.com.drabevia.asdk.common.util.SSLHelper;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import cn.com.drabevia.asdk.http.client.Netty4ClientHttpRequestFactory;
import cn.com.drabevia.asdk.http.client.rest.AsyncRestTemplate;
import org.springframework.web.client.RestClientException;
import cn.com.drabevia.asdk.http.client.rest.RestTemplate;
import cn.com.drabevia.asdk.remoting.service.GenericReference;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.JdkSslContext;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GenericRestOperationsImpl implements GenericRestOperations,
		GenericReference {

	private static final Logger logger = LoggerFactory
			.getLogger(GenericRestOperationsImpl.class);
	/**
	 * Set by start(), together with the two templates below: both templates are built on this one
	 * factory, and all three stay null until start() runs, so every operation requires a prior
	 * start().
	 */
	private Netty4ClientHttpRequestFactory factory;
	private AsyncRestTemplate asyncRestTemplate;
	private RestTemplate restTemplate;
	/**
	 * Source of the runtime parameters that decide, in initRequestFactory, whether SSL is enabled
	 * and that are passed on to build the SSL context.
	 */
	private URI uri;

	public GenericRestOperationsImpl(URI uri) {
		this.uri = uri;
	}

	@Override
	public <T> T getForObject(String url, Map<String, String> headers,
			Class<T> responseType, Object... uriVariables)
			throws RestClientException {
		// A GET has no entity to carry headers, so they go through setExtraHeaders before the
		// request is issued.
		setExtraHeaders(headers);
		return restTemplate.getForObject(url, responseType, uriVariables);
	}

	/**
	 * Copies each entry into a LinkedMultiValueMap as a single value, keeping the input map's
	 * iteration order, and passes it to the static RestTemplate.setHeaders rather than to this
	 * instance's restTemplate field. A null or empty map returns first, so setHeaders is not
	 * called at all in that case.
	 */
	private void setExtraHeaders(Map<String, String> headers) {
		if (headers == null || headers.isEmpty()) {
			return;
		}
		LinkedMultiValueMap<String, String> linkedMultiValueMap = new LinkedMultiValueMap<>(
				headers.size());
		for (Map.Entry<String, String> entry : headers.entrySet()) {
			linkedMultiValueMap.add(entry.getKey(), entry.getValue());
		}
		RestTemplate.setHeaders(linkedMultiValueMap);
	}

	@Override
	public <T> T getForObject(String url, Map<String, String> headers,
			Class<T> responseType, Map<String, ?> uriVariables)
			throws RestClientException {
		setExtraHeaders(headers);
		return restTemplate.getForObject(url, responseType, uriVariables);
	}

	@Override
	public <T> T getForObject(java.net.URI url, Map<String, String> headers,
			Class<T> responseType) throws RestClientException {
		setExtraHeaders(headers);
		return restTemplate.getForObject(url, responseType);
	}

	@Override
	public <T> ResponseEntity<T> getForEntity(String url,
			Map<String, String> headers, Class<T> responseType,
			Object... uriVariables) throws RestClientException {
		setExtraHeaders(headers);
		return restTemplate.getForEntity(url, responseType, uriVariables);
	}

	@Override
	public <T> ResponseEntity<T> getForEntity(String url,
			Map<String, String> headers, Class<T> responseType,
			Map<String, ?> uriVariables) throws RestClientException {
		setExtraHeaders(headers);
		return restTemplate.getForEntity(url, responseType, uriVariables);
	}

	@Override
	public <T> ResponseEntity<T> getForEntity(java.net.URI url,
			Map<String, String> headers, Class<T> responseType)
			throws RestClientException {
		setExtraHeaders(headers);
		return restTemplate.getForEntity(url, responseType);
	}

	@Override
	public java.net.URI postForLocation(String url, Map<String, String> headers,
			Object request, Object... uriVariables) throws RestClientException {
		// Calls with a body carry the headers inside the HttpEntity built by appendHeaders; with a
		// null or empty map the request object is passed on exactly as given.
		return restTemplate.postForLocation(url,
				appendHeaders(headers, request), uriVariables);
	}

	/**
	 * Used by the calls that send a body. A null or empty map returns the request unchanged, so
	 * the result is only an HttpEntity if the caller passed one. Otherwise the body and headers of
	 * an existing HttpEntity are copied into a new HttpEntity, and any other request object, null
	 * included, is wrapped in a new HttpEntity.
	 */
	private Object appendHeaders(Map<String, String> headers, Object request) {
		if (headers == null || headers.isEmpty()) {
			return request;
		}
		// Wrapping gives a plain body object, null included, an entity that can hold headers.
		HttpEntity<?> entity = request instanceof HttpEntity ? (HttpEntity<?>) request
				: new HttpEntity<>(request);
		HttpHeaders httpHeaders = new HttpHeaders();
		// Headers already on the entity are copied first, then each map entry is applied with set,
		// which replaces every value of that name; an entity with Content-Type text/plain plus a
		// map entry Content-Type application/json ends with only application/json.
		httpHeaders.putAll(entity.getHeaders());
		for (Map.Entry<String, String> entry : headers.entrySet()) {
			httpHeaders.set(entry.getKey(), entry.getValue());
		}
		// A new entity is returned, so the HttpEntity the caller passed in is left unmodified.
		return new HttpEntity<Object>(entity.getBody(), httpHeaders);
	}

	@Override
	public java.net.URI postForLocation(String url, Map<String, String> headers,
			Object request, Map<String, ?> uriVariables)
			throws RestClientException {
		return restTemplate.postForLocation(url,
				appendHeaders(headers, request), uriVariables);
	}

	@Override
	public java.net.URI postForLocation(java.net.URI url, Map<String, String> headers,
			Object request) throws RestClientException {
		return restTemplate.postForLocation(url,
				appendHeaders(headers, request));
	}

	@Override
	public <T> T postForObject(String url, Map<String, String> headers,
			Object request, Class<T> responseType, Object... uriVariables)
			throws RestClientException {
		return restTemplate.postForObject(url,
				appendHeaders(headers, request), responseType, uriVariables);
	}

	@Override
	public <T> T postForObject(String url, Map<String, String> headers,
			Object request, Class<T> responseType,
			Map<String, ?> uriVariables) throws RestClientException {
		return restTemplate.postForObject(url,
				appendHeaders(headers, request), responseType, uriVariables);
	}

	@Override
	public <T> T postForObject(java.net.URI url, Map<String, String> headers,
			Object request, Class<T> responseType) throws RestClientException {
		return restTemplate
				.postForObject(url, appendHeaders(headers, request),
						responseType);
	}

	@Override
	public <T> ResponseEntity<T> postForEntity(String url,
			Map<String, String> headers, Object request,
			Class<T> responseType, Map<String, ?> uriVariables)
			throws RestClientException {
		return restTemplate.postForEntity(url,
				appendHeaders(headers, request), responseType, uriVariables);
	}

	@Override
	public <T> ResponseEntity<T> postForEntity(java.net.URI url,
			Map<String, String> headers, Object request,
			Class<T> responseType) throws RestClientException {
		return restTemplate.postForEntity(url,
				appendHeaders(headers, request), responseType);
	}

	@Override
	public void put(String url, Map<String, String> headers, Object request,
			Object... uriVariables) throws RestClientException {
		restTemplate.put(url, appendHeaders(headers, request), uriVariables);
	}

	@Override
	public void put(String url, Map<String, String> headers, Object request,
			Map<String, ?> uriVariables) throws RestClientException {
		restTemplate.put(url, appendHeaders(headers, request), uriVariables);
	}

	@Override
	public void put(java.net.URI url, Map<String, String> headers, Object request)
			throws RestClientException {
		restTemplate.put(url, appendHeaders(headers, request));
	}

	@Override
	public <T> T patchForObject(String url, Map<String, String> headers,
			Object request, Class<T> responseType, Object... uriVariables)
			throws RestClientException {
		return restTemplate.patchForObject(url,
				appendHeaders(headers, request), responseType, uriVariables);
	}

	@Override
	public <T> T patchForObject(String url, Map<String, String> headers,
			Object request, Class<T> responseType,
			Map<String, ?> uriVariables) throws RestClientException {
		return restTemplate.patchForObject(url,
				appendHeaders(headers, request), responseType, uriVariables);
	}

	@Override
	public <T> T patchForObject(java.net.URI url, Map<String, String> headers,
			Object request, Class<T> responseType) throws RestClientException {
		return restTemplate.patchForObject(url,
				appendHeaders(headers, request), responseType);
	}

	@Override
	public void delete(String url, Map<String, String> headers,
			Object... uriVariables) throws RestClientException {
		setExtraHeaders(headers);
		restTemplate.delete(url, uriVariables);
	}

	@Override
	public void delete(String url, Map<String, String> headers,
			Map<String, ?> uriVariables) throws RestClientException {
		setExtraHeaders(headers);
		restTemplate.delete(url, uriVariables);
	}

	@Override
	public void delete(java.net.URI url, Map<String, String> headers)
			throws RestClientException {
		setExtraHeaders(headers);
		restTemplate.delete(url);
	}

	@Override
	public Set<String> optionsForAllow(String url,
			Map<String, String> headers, Object... uriVariables)
			throws RestClientException {
		setExtraHeaders(headers);
		return toString(restTemplate.optionsForAllow(url, uriVariables));
	}

	/**
	 * Turns the allowed methods into their names, so {GET, OPTIONS} becomes {"GET", "OPTIONS"}; an
	 * empty set gives an empty HashSet, and the result keeps no particular order.
	 */
	private Set<String> toString(Set<HttpMethod> optionsForAllow) {
		Set<String> options = new HashSet<>();
		for (HttpMethod method : optionsForAllow) {
			options.add(method.name());
		}
		return options;
	}

	@Override
	public Set<String> optionsForAllow(String url,
			Map<String, String> headers, Map<String, ?> uriVariables)
			throws RestClientException {
		setExtraHeaders(headers);
		return toString(restTemplate.optionsForAllow(url, uriVariables));
	}

	@Override
	public Set<String> optionsForAllow(java.net.URI url, Map<String, String> headers)
			throws RestClientException {
		setExtraHeaders(headers);
		return toString(restTemplate.optionsForAllow(url));
	}

	@Override
	public <T> ListenableFuture<ResponseEntity<T>> getForEntityAsync(
			String url, Map<String, String> headers, Class<T> responseType,
			Object... uriVariables) throws RestClientException {
		setExtraHeaders(headers);
		// Async GET uses the same static header route as the blocking calls, and it is applied
		// before the future is created.
		return asyncRestTemplate.getForEntity(url, responseType, uriVariables);
	}

	@Override
	public <T> ListenableFuture<ResponseEntity<T>> getForEntityAsync(
			String url, Map<String, String> headers, Class<T> responseType,
			Map<String, ?> uriVariables) throws RestClientException {
		setExtraHeaders(headers);
		return asyncRestTemplate.getForEntity(url, responseType, uriVariables);
	}

	@Override
	public <T> ListenableFuture<ResponseEntity<T>> getForEntityAsync(
			java.net.URI url, Map<String, String> headers, Class<T> responseType)
			throws RestClientException {
		setExtraHeaders(headers);
		return asyncRestTemplate.getForEntity(url, responseType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public ListenableFuture<java.net.URI> postForLocationAsync(String url,
			Map<String, String> headers, HttpEntity<?> request,
			Object... uriVariables) throws RestClientException {
		// This cast cannot fail. With no headers, appendHeaders returns the request, which is
		// already typed HttpEntity. With headers, appendHeaders always returns a new HttpEntity.
		return asyncRestTemplate.postForLocation(url, (HttpEntity<?>)appendHeaders(headers, request),
				uriVariables);
	}

	@SuppressWarnings("unchecked")
	@Override
	public ListenableFuture<java.net.URI> postForLocationAsync(String url,
			Map<String, String> headers, HttpEntity<?> request,
			Map<String, ?> uriVariables) throws RestClientException {
		setExtraHeaders(headers);
		return asyncRestTemplate.postForLocation(url, (HttpEntity<?>)appendHeaders(headers, request),
				uriVariables);
	}

	@SuppressWarnings("unchecked")
	@Override
	public ListenableFuture<java.net.URI> postForLocationAsync(java.net.URI url,
			Map<String, String> headers, HttpEntity<?> request)
			throws RestClientException {
		return asyncRestTemplate.postForLocation(url, (HttpEntity<?>)appendHeaders(headers, request));
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> ListenableFuture<ResponseEntity<T>> postForEntityAsync(
			String url, Map<String, String> headers, HttpEntity<?> request,
			Class<T> responseType, Object... uriVariables)
			throws RestClientException {
		return asyncRestTemplate.postForEntity(url, (HttpEntity<?>)appendHeaders(headers, request),
				responseType, uriVariables);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> ListenableFuture<ResponseEntity<T>> postForEntityAsync(
			String url, Map<String, String> headers, HttpEntity<?> request,
			Class<T> responseType, Map<String, ?> uriVariables)
			throws RestClientException {
		return asyncRestTemplate.postForEntity(url, (HttpEntity<?>)appendHeaders(headers, request),
				responseType, uriVariables);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> ListenableFuture<ResponseEntity<T>> postForEntityAsync(
			java.net.URI url, Map<String, String> headers, HttpEntity<?> request,
			Class<T> responseType) throws RestClientException {
		return asyncRestTemplate.postForEntity(url, (HttpEntity<?>)appendHeaders(headers, request),
				responseType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public ListenableFuture<?> putAsync(String url,
			Map<String, String> headers, HttpEntity<?> request,
			Object... uriVariables) throws RestClientException {
		return asyncRestTemplate.put(url, (HttpEntity<?>)appendHeaders(headers, request), uriVariables);
	}

	@SuppressWarnings("unchecked")
	@Override
	public ListenableFuture<?> putAsync(String url,
			Map<String, String> headers, HttpEntity<?> request,
			Map<String, ?> uriVariables) throws RestClientException {
		return asyncRestTemplate.put(url, (HttpEntity<?>)appendHeaders(headers, request), uriVariables);
	}

	@SuppressWarnings("unchecked")
	@Override
	public ListenableFuture<?> putAsync(java.net.URI url, Map<String, String> headers,
			HttpEntity<?> request) throws RestClientException {
		return asyncRestTemplate.put(url, (HttpEntity<?>)appendHeaders(headers, request));
	}

	@Override
	public ListenableFuture<?> deleteAsync(String url,
			Map<String, String> headers, Object... uriVariables)
			throws RestClientException {
		setExtraHeaders(headers);
		return asyncRestTemplate.delete(url, uriVariables);
	}

	@Override
	public ListenableFuture<?> deleteAsync(String url,
			Map<String, String> headers, Map<String, ?> uriVariables)
			throws RestClientException {
		setExtraHeaders(headers);
		return asyncRestTemplate.delete(url, uriVariables);
	}

	@Override
	public ListenableFuture<?> deleteAsync(java.net.URI url,
			Map<String, String> headers) throws RestClientException {
		setExtraHeaders(headers);
		return asyncRestTemplate.delete(url);
	}

	/**
	 * Order matters: the factory is created and started first, the blocking template is built on
	 * it, the async template reuses both the factory and the blocking template, and only then is
	 * the blocking template started. A LifecycleException from any step, SSL setup included, is
	 * rethrown as an IOException with the original as its cause.
	 */
	public void start() throws IOException {
		try {
			initRequestFactory();
			restTemplate = new RestTemplate(factory);
			asyncRestTemplate = new AsyncRestTemplate(factory, restTemplate);
			restTemplate.start();
		} catch (LifecycleException e) {
			throw new IOException(e);
		}

	}

	private void initRequestFactory() throws LifecycleException {
		// This local shadows the field, and the field is assigned only after SSL setup succeeds,
		// so a failure here leaves the field as it was.
		Netty4ClientHttpRequestFactory factory = new Netty4ClientHttpRequestFactory();
		// The connect timeout is fixed at 5000 and is not read from the URI parameters.
		factory.setConnectTimeout(5000);
		// SSL stays off unless the runtime parameter under Constants.SSL_USABLE_KEY is true; a
		// missing value counts as false.
		boolean isSsl = uri.runtimeParameter().getBoolean(
				Constants.SSL_USABLE_KEY, false);
		if (isSsl) {
			try {
				// The JDK SSLContext from SSLHelper is wrapped as a client-side Netty context (the
				// second argument, true) with ClientAuth.NONE, and any exception while building it
				// becomes a LifecycleException.
				factory.setSslContext(new JdkSslContext(SSLHelper.createContext(uri.runtimeParameter(), true), true, ClientAuth.NONE));
			} catch (Exception e) {
				throw new LifecycleException(e);
			}
		}
		this.factory = factory;
		this.factory.start();
	}

	/**
	 * Only the blocking template is destroyed. A LifecycleException is logged and swallowed, so
	 * stop() does not pass it on, and because restTemplate is null until start() succeeds, stop()
	 * also depends on start() having run.
	 */
	public void stop() {
		try {
			restTemplate.destroy();
		} catch (LifecycleException e) {
			logger.error("关闭Http资源异常", e);
		}
	}

	/**
	 * This class serves only the REST operations above; the GenericReference call always throws
	 * UnsupportedOperationException naming this class.
	 */
	@Override
	public <T> T $invoker(String servicecode, String serviceVersion,
			String method, String methodVersion, List<Object> param) {
		throw new UnsupportedOperationException("Use " + this.getClass().getName() + " instead!");
	}
}
