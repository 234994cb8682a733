/*
 * Offers Spring's async REST calls and returns the SDK's ListenableFuture. Each public method
 * passes its call to send. send publishes a new ResponseFuture in the thread-local sending while
 * Spring's template runs on the calling thread. Template.doExecute picks that future up and wraps
 * the response extractor so the response is stored in it. ResponseFuture then wraps Spring's
 * future, putting the stored response into ThreadLocalResponse before success callbacks run and
 * after get returns.
 */
package cn.com.drabevia.asdk.http.client.rest;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.AsyncClientHttpRequest;
import org.springframework.http.client.AsyncClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.AsyncRequestCallback;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestClientException;

import cn.com.drabevia.asdk.common.spring.util.concurrent.FailureCallback;
import cn.com.drabevia.asdk.common.spring.util.concurrent.ListenableFuture;
import cn.com.drabevia.asdk.common.spring.util.concurrent.ListenableFutureCallback;
import cn.com.drabevia.asdk.common.spring.util.concurrent.SuccessCallback;
import cn.com.drabevia.asdk.http.client.rest.support.ThreadLocalResponse;

/**
 * The SDK's async http client: Spring's AsyncRestTemplate behind the SDK's {@link ListenableFuture}.
 * <p>
 * It shares the converters, error handler and URI handler of the given {@link RestTemplate}, adds the
 * headers of {@link RestTemplate#setHeaders} of the calling thread, and puts a successful call's
 * response into {@link ThreadLocalResponse} on the thread that runs the callbacks (and on the thread
 * of {@code get()}).
 */
public class AsyncRestTemplate {

	/** The future of the call being sent on this thread, to which the response is handed. */
	private static final ThreadLocal<ResponseFuture<?>> sending = new ThreadLocal<ResponseFuture<?>>();

	/**
	 * Built on the RestTemplate's converters, error handler and URI handler.
	 */
	private final Template template;

	public AsyncRestTemplate(AsyncClientHttpRequestFactory asyncRequestFactory, RestTemplate restTemplate) {
		this.template = new Template(asyncRequestFactory, restTemplate);
	}

	public <T> ListenableFuture<ResponseEntity<T>> exchange(URI url, HttpMethod method, HttpEntity<?> requestEntity,
			Class<T> responseType) throws RestClientException {
		// Each call is a lambda so it runs inside send, where the thread-local future is visible
		// to doExecute.
		return send(() -> template.exchange(url, method, requestEntity, responseType));
	}

	public <T> ListenableFuture<ResponseEntity<T>> getForEntity(String url, Class<T> responseType, Object... uriVariables)
			throws RestClientException {
		return send(() -> template.getForEntity(url, responseType, uriVariables));
	}

	public <T> ListenableFuture<ResponseEntity<T>> getForEntity(String url, Class<T> responseType,
			Map<String, ?> uriVariables) throws RestClientException {
		return send(() -> template.getForEntity(url, responseType, uriVariables));
	}

	public <T> ListenableFuture<ResponseEntity<T>> getForEntity(URI url, Class<T> responseType)
			throws RestClientException {
		return send(() -> template.getForEntity(url, responseType));
	}

	public ListenableFuture<URI> postForLocation(String url, HttpEntity<?> request, Object... uriVariables)
			throws RestClientException {
		return send(() -> template.postForLocation(url, request, uriVariables));
	}

	public ListenableFuture<URI> postForLocation(String url, HttpEntity<?> request, Map<String, ?> uriVariables)
			throws RestClientException {
		return send(() -> template.postForLocation(url, request, uriVariables));
	}

	public ListenableFuture<URI> postForLocation(URI url, HttpEntity<?> request) throws RestClientException {
		return send(() -> template.postForLocation(url, request));
	}

	public <T> ListenableFuture<ResponseEntity<T>> postForEntity(String url, HttpEntity<?> request,
			Class<T> responseType, Object... uriVariables) throws RestClientException {
		return send(() -> template.postForEntity(url, request, responseType, uriVariables));
	}

	public <T> ListenableFuture<ResponseEntity<T>> postForEntity(String url, HttpEntity<?> request,
			Class<T> responseType, Map<String, ?> uriVariables) throws RestClientException {
		return send(() -> template.postForEntity(url, request, responseType, uriVariables));
	}

	public <T> ListenableFuture<ResponseEntity<T>> postForEntity(URI url, HttpEntity<?> request, Class<T> responseType)
			throws RestClientException {
		return send(() -> template.postForEntity(url, request, responseType));
	}

	public ListenableFuture<?> put(String url, HttpEntity<?> request, Object... uriVariables)
			throws RestClientException {
		return send(() -> template.put(url, request, uriVariables));
	}

	public ListenableFuture<?> put(String url, HttpEntity<?> request, Map<String, ?> uriVariables)
			throws RestClientException {
		return send(() -> template.put(url, request, uriVariables));
	}

	public ListenableFuture<?> put(URI url, HttpEntity<?> request) throws RestClientException {
		return send(() -> template.put(url, request));
	}

	public ListenableFuture<?> delete(String url, Object... uriVariables) throws RestClientException {
		return send(() -> template.delete(url, uriVariables));
	}

	public ListenableFuture<?> delete(String url, Map<String, ?> uriVariables) throws RestClientException {
		return send(() -> template.delete(url, uriVariables));
	}

	public ListenableFuture<?> delete(URI url) throws RestClientException {
		return send(() -> template.delete(url));
	}

	private <T> ListenableFuture<T> send(Supplier<org.springframework.util.concurrent.ListenableFuture<T>> call) {
		ResponseFuture<T> future = new ResponseFuture<T>();
		// This must be set before the call, because doExecute reads it synchronously on this
		// thread. It is removed in finally so neither a failed call nor a later call sees a stale
		// future.
		sending.set(future);
		try {
			// adaptee is set only after Spring returns its future. If the call throws, the
			// exception propagates and no future is returned.
			future.adaptee = call.get();
		} finally {
			sending.remove();
		}
		return future;
	}

	/**
	 * Spring's template, adding the thread's extra headers to each request and handing each
	 * response to the future of its call.
	 */
	private static class Template extends org.springframework.web.client.AsyncRestTemplate {

		Template(AsyncClientHttpRequestFactory asyncRequestFactory, RestTemplate restTemplate) {
			super(asyncRequestFactory, restTemplate);
		}

		@Override
		protected AsyncClientHttpRequest createAsyncRequest(URI url, HttpMethod method) throws IOException {
			AsyncClientHttpRequest request = super.createAsyncRequest(url, method);
			// The extra headers come from the calling thread, since Spring creates the request
			// synchronously inside doExecute.
			RestTemplate.applyHeaders(request.getHeaders());
			return request;
		}

		@Override
		protected <T> org.springframework.util.concurrent.ListenableFuture<T> doExecute(URI url, HttpMethod method,
				AsyncRequestCallback requestCallback, ResponseExtractor<T> responseExtractor) throws RestClientException {
			// Read here on the sending thread and captured by the lambda, because the extractor
			// may run later on another thread, where sending is empty.
			ResponseFuture<?> future = sending.get();
			ResponseExtractor<T> recording = response -> {
				// read the headers now, they stay readable after the response is closed
				response.getHeaders();
				if (future != null) {
					// future is null only when doExecute runs outside send.
					future.response = response;
				}
				// Also makes the response readable on the thread that runs the extraction.
				ThreadLocalResponse.setLocalRsp(response);
				// A call with no extractor, such as put or delete, yields null.
				return responseExtractor != null ? responseExtractor.extractData(response) : null;
			};
			return super.doExecute(url, method, requestCallback, recording);
		}
	}

	private static class ResponseFuture<T> implements ListenableFuture<T> {

		/**
		 * Written on the sending thread and read by whichever threads add callbacks or call get,
		 * hence volatile.
		 */
		private volatile org.springframework.util.concurrent.ListenableFuture<T> adaptee;

		/**
		 * Written by the extracting thread and read by callback and get threads.
		 */
		private volatile ClientHttpResponse response;

		@Override
		public void addCallback(ListenableFutureCallback<? super T> callback) {
			addCallback(callback, callback);
		}

		@Override
		public void addCallback(SuccessCallback<? super T> successCallback, FailureCallback failureCallback) {
			// Success runs after extraction, so response is set before the user's callback reads
			// ThreadLocalResponse. Failures pass straight through without touching it.
			adaptee.addCallback(result -> {
				ThreadLocalResponse.setLocalRsp(response);
				successCallback.onSuccess(result);
			}, failureCallback::onFailure);
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			return adaptee.cancel(mayInterruptIfRunning);
		}

		@Override
		public boolean isCancelled() {
			return adaptee.isCancelled();
		}

		@Override
		public boolean isDone() {
			return adaptee.isDone();
		}

		@Override
		public T get() throws InterruptedException, ExecutionException {
			T result = adaptee.get();
			// Set only after a successful get, so the waiting thread can read the response; a
			// failed get leaves ThreadLocalResponse unchanged.
			ThreadLocalResponse.setLocalRsp(response);
			return result;
		}

		@Override
		public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
			// Same as get, but bounded by the timeout; a TimeoutException leaves
			// ThreadLocalResponse unchanged.
			T result = adaptee.get(timeout, unit);
			ThreadLocalResponse.setLocalRsp(response);
			return result;
		}
	}

}
