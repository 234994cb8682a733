package cn.com.drabevia.asdk.http.client.rest;

import java.io.IOException;
import java.net.URI;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.MultiValueMap;

import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;
import cn.com.drabevia.asdk.http.client.Netty4ClientHttpRequestFactory;
import cn.com.drabevia.asdk.http.client.rest.support.ThreadLocalResponse;

/**
 * The SDK's synchronous http client, on Spring's template.
 * <p>
 * Headers given to {@link #setHeaders} are added to every request this thread sends afterwards
 * (through this template or the {@link AsyncRestTemplate}), until replaced or cleared with null; the
 * headers of a request entity win over them. Every response is recorded in {@link ThreadLocalResponse}.
 */
public class RestTemplate extends org.springframework.web.client.RestTemplate {

	private static final ThreadLocal<MultiValueMap<String, String>> headers = new ThreadLocal<MultiValueMap<String, String>>();

	public RestTemplate() {
	}

	public RestTemplate(ClientHttpRequestFactory requestFactory) {
		super(requestFactory);
	}

	public static void setHeaders(MultiValueMap<String, String> extraHeaders) {
		if (extraHeaders == null) {
			headers.remove();
		} else {
			headers.set(extraHeaders);
		}
	}

	static void applyHeaders(org.springframework.http.HttpHeaders target) {
		MultiValueMap<String, String> extra = headers.get();
		if (extra != null) {
			target.addAll(extra);
		}
	}

	@Override
	protected ClientHttpRequest createRequest(URI url, HttpMethod method) throws IOException {
		ClientHttpRequest request = super.createRequest(url, method);
		applyHeaders(request.getHeaders());
		return request;
	}

	@Override
	protected void handleResponse(URI url, HttpMethod method, ClientHttpResponse response) throws IOException {
		// read the headers now, they stay readable after the response is closed
		response.getHeaders();
		ThreadLocalResponse.setLocalRsp(response);
		super.handleResponse(url, method, response);
	}

	/**
	 * Starts the request factory when it is the SDK's Netty one (starting it twice does no harm).
	 */
	public void start() throws LifecycleException {
		ClientHttpRequestFactory factory = getRequestFactory();
		if (factory instanceof Netty4ClientHttpRequestFactory) {
			((Netty4ClientHttpRequestFactory) factory).start();
		}
	}

	/**
	 * Releases the request factory (for the Netty one: its event loop), shared with any AsyncRestTemplate built on it.
	 */
	public void destroy() throws LifecycleException {
		ClientHttpRequestFactory factory = getRequestFactory();
		if (factory instanceof DisposableBean) {
			try {
				((DisposableBean) factory).destroy();
			} catch (Exception e) {
				throw LifecycleException.wrap(e);
			}
		}
	}

}
