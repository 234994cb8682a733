/*
 * Declares a blocking and an asynchronous REST client contract in which every call takes a map of
 * request headers alongside its target. Most verbs come in three target forms: a string template
 * with positional variables, a string template with named variables, or a ready-made java.net.URI.
 * Blocking calls return a body, a ResponseEntity, a location URI, an allowed-method set or
 * nothing, and declare RestClientException. The asynchronous calls wrap their results in the SDK's
 * own ListenableFuture, not Spring's.
 */
package cn.com.drabevia.asdk.remoting.web.client;

import org.springframework.lang.Nullable;
import cn.com.drabevia.asdk.common.spring.util.concurrent.ListenableFuture;
import org.springframework.http.HttpEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestClientException;
import cn.com.drabevia.asdk.remoting.service.GenericReference;

import java.net.URI;
import java.util.Map;
import java.util.Set;

/**
 * Extending GenericReference lets an implementation be passed wherever that broader reference type
 * is expected.
 */
public interface GenericRestOperations extends GenericReference {

	// GET

	@Nullable
	<T> T getForObject(String url, Map<String, String> headers, Class<T> responseType, Object... uriVariables)
			throws RestClientException;

	/**
	 * Named-variable form: template placeholders are looked up by key in the uriVariables map.
	 */
	@Nullable
	<T> T getForObject(String url, Map<String, String> headers, Class<T> responseType, Map<String, ?> uriVariables)
			throws RestClientException;

	/**
	 * URI form: there are no template variables, so the URI must already be complete.
	 */
	@Nullable
	<T> T getForObject(URI uri, Map<String, String> headers, Class<T> responseType) throws RestClientException;

	<T> ResponseEntity<T> getForEntity(String url, Map<String, String> headers, Class<T> responseType,
			Object... uriVariables) throws RestClientException;

	<T> ResponseEntity<T> getForEntity(String url, Map<String, String> headers, Class<T> responseType,
			Map<String, ?> uriVariables) throws RestClientException;

	<T> ResponseEntity<T> getForEntity(URI uri, Map<String, String> headers, Class<T> responseType)
			throws RestClientException;

	// POST

	@Nullable
	URI postForLocation(String url, Map<String, String> headers, @Nullable Object requestBody,
			Object... uriVariables) throws RestClientException;

	@Nullable
	URI postForLocation(String url, Map<String, String> headers, @Nullable Object requestBody,
			Map<String, ?> uriVariables) throws RestClientException;

	/**
	 * Same nullable location result, taking a finished URI and no variables.
	 */
	@Nullable
	URI postForLocation(URI uri, Map<String, String> headers, @Nullable Object requestBody) throws RestClientException;

	/**
	 * The body may be null both as request and as result, per the annotations.
	 */
	@Nullable
	<T> T postForObject(String url, Map<String, String> headers, @Nullable Object requestBody, Class<T> responseType,
			Object... uriVariables) throws RestClientException;

	/**
	 * Named-variable form of postForObject.
	 */
	@Nullable
	<T> T postForObject(String url, Map<String, String> headers, @Nullable Object requestBody, Class<T> responseType,
			Map<String, ?> uriVariables) throws RestClientException;

	/**
	 * URI form of postForObject; no variables are expanded.
	 */
	@Nullable
	<T> T postForObject(URI uri, Map<String, String> headers, @Nullable Object requestBody, Class<T> responseType)
			throws RestClientException;

	<T> ResponseEntity<T> postForEntity(String url, Map<String, String> headers, @Nullable Object requestBody,
			Class<T> responseType, Map<String, ?> uriVariables) throws RestClientException;

	<T> ResponseEntity<T> postForEntity(URI uri, Map<String, String> headers, @Nullable Object requestBody,
			Class<T> responseType) throws RestClientException;

	// PUT

	void put(String url, Map<String, String> headers, @Nullable Object requestBody, Object... uriVariables)
			throws RestClientException;

	/**
	 * Named-variable form of put; returns nothing, so failure surfaces only as
	 * RestClientException.
	 */
	void put(String url, Map<String, String> headers, @Nullable Object requestBody, Map<String, ?> uriVariables)
			throws RestClientException;

	/**
	 * URI form of put with an optional body.
	 */
	void put(URI uri, Map<String, String> headers, @Nullable Object requestBody) throws RestClientException;

	// PATCH

	@Nullable
	<T> T patchForObject(String url, Map<String, String> headers, @Nullable Object requestBody, Class<T> responseType,
			Object... uriVariables) throws RestClientException;

	/**
	 * Named-variable form of patchForObject; the result may be null.
	 */
	@Nullable
	<T> T patchForObject(String url, Map<String, String> headers, @Nullable Object requestBody, Class<T> responseType,
			Map<String, ?> uriVariables) throws RestClientException;

	/**
	 * URI form of patchForObject.
	 */
	@Nullable
	<T> T patchForObject(URI uri, Map<String, String> headers, @Nullable Object requestBody, Class<T> responseType)
			throws RestClientException;

	// DELETE

	void delete(String url, Map<String, String> headers, Object... uriVariables) throws RestClientException;

	/**
	 * Named-variable form of delete; no request body can be sent.
	 */
	void delete(String url, Map<String, String> headers, Map<String, ?> uriVariables) throws RestClientException;

	/**
	 * Although the parameter is named url, it takes a complete java.net.URI.
	 */
	void delete(URI url, Map<String, String> headers) throws RestClientException;

	// OPTIONS

	Set<String> optionsForAllow(String url, Map<String, String> headers, Object... uriVariables)
			throws RestClientException;

	/**
	 * Named-variable form of optionsForAllow; the result is a set of method names as strings.
	 */
	Set<String> optionsForAllow(String url, Map<String, String> headers, Map<String, ?> uriVariables)
			throws RestClientException;

	/**
	 * URI form of optionsForAllow.
	 */
	Set<String> optionsForAllow(URI url, Map<String, String> headers) throws RestClientException;

	// GET

	<T> ListenableFuture<ResponseEntity<T>> getForEntityAsync(String url, Map<String, String> headers,
			Class<T> responseType, Object... uriVariables) throws RestClientException;

	<T> ListenableFuture<ResponseEntity<T>> getForEntityAsync(String url, Map<String, String> headers,
			Class<T> responseType, Map<String, ?> uriVariables) throws RestClientException;

	<T> ListenableFuture<ResponseEntity<T>> getForEntityAsync(URI url, Map<String, String> headers,
			Class<T> responseType) throws RestClientException;

	// POST

	ListenableFuture<URI> postForLocationAsync(String url, Map<String, String> headers,
			@Nullable HttpEntity<?> requestEntity, Object... uriVariables) throws RestClientException;

	/**
	 * Asynchronous posts take an HttpEntity rather than a bare body, so headers can also travel
	 * inside the entity.
	 */
	ListenableFuture<URI> postForLocationAsync(String url, Map<String, String> headers,
			@Nullable HttpEntity<?> requestEntity, Map<String, ?> uriVariables) throws RestClientException;

	/**
	 * URI form of postForLocationAsync; the future yields the location.
	 */
	ListenableFuture<URI> postForLocationAsync(URI url, Map<String, String> headers,
			@Nullable HttpEntity<?> requestEntity) throws RestClientException;

	<T> ListenableFuture<ResponseEntity<T>> postForEntityAsync(String url, Map<String, String> headers,
			@Nullable HttpEntity<?> requestEntity, Class<T> responseType, Object... uriVariables)
			throws RestClientException;

	<T> ListenableFuture<ResponseEntity<T>> postForEntityAsync(String url, Map<String, String> headers,
			@Nullable HttpEntity<?> requestEntity, Class<T> responseType, Map<String, ?> uriVariables)
			throws RestClientException;

	<T> ListenableFuture<ResponseEntity<T>> postForEntityAsync(URI url, Map<String, String> headers,
			@Nullable HttpEntity<?> requestEntity, Class<T> responseType) throws RestClientException;

	// PUT

	ListenableFuture<?> putAsync(String url, Map<String, String> headers, @Nullable HttpEntity<?> requestEntity,
			Object... uriVariables) throws RestClientException;

	/**
	 * Named-variable form of putAsync; the future's type is a wildcard, so only completion or
	 * failure is signalled.
	 */
	ListenableFuture<?> putAsync(String url, Map<String, String> headers, @Nullable HttpEntity<?> requestEntity,
			Map<String, ?> uriVariables) throws RestClientException;

	/**
	 * URI form of putAsync.
	 */
	ListenableFuture<?> putAsync(URI url, Map<String, String> headers, @Nullable HttpEntity<?> requestEntity)
			throws RestClientException;

	// DELETE

	ListenableFuture<?> deleteAsync(String url, Map<String, String> headers, Object... uriVariables)
			throws RestClientException;

	/**
	 * Named-variable form of deleteAsync.
	 */
	ListenableFuture<?> deleteAsync(String url, Map<String, String> headers, Map<String, ?> uriVariables)
			throws RestClientException;

	/**
	 * URI form of deleteAsync, the last target variant in the contract.
	 */
	ListenableFuture<?> deleteAsync(URI url, Map<String, String> headers) throws RestClientException;

}
