/*
 * Wraps a synchronous REST template and an asynchronous one that share a single Netty request
 * factory, configured from the runtime parameters of the given URI. start() creates the factory
 * and both templates, so it must run before exchange or asyncExchange, which otherwise find null
 * fields. stop() destroys only the synchronous template and logs any lifecycle failure rather than
 * throwing it.
 */
package cn.com.drabevia.asdk.remoting.web.client;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;
import org.springframework.lang.Nullable;
import cn.com.drabevia.asdk.common.spring.util.concurrent.ListenableFuture;
import cn.com.drabevia.asdk.common.util.SSLHelper;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import cn.com.drabevia.asdk.http.client.Netty4ClientHttpRequestFactory;
import cn.com.drabevia.asdk.http.client.rest.AsyncRestTemplate;
import org.springframework.web.client.RestClientException;
import cn.com.drabevia.asdk.http.client.rest.RestTemplate;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.JdkSslContext;

import java.io.IOException;

public class RestTemplateDelegate {

	private static final Logger logger = LoggerFactory.getLogger(RestTemplateDelegate.class);

	private URI uri;

	private Netty4ClientHttpRequestFactory factory ;

	private AsyncRestTemplate asyncRestTemplate;

	private RestTemplate restTemplate;

	public RestTemplateDelegate(URI uri) {
		this.uri = uri;
	}

	public <T> ListenableFuture<ResponseEntity<T>> asyncExchange(java.net.URI url, HttpMethod method,
			@Nullable HttpEntity<?> requestEntity, Class<T> responseType)
			throws RestClientException {
		return asyncRestTemplate.exchange(url, method, requestEntity,
				responseType);
	}

	public <T> ResponseEntity<T> exchange(java.net.URI url, HttpMethod method, @Nullable HttpEntity<?> requestEntity,
			Class<T> responseType) throws RestClientException {
		return restTemplate.exchange(url, method, requestEntity, responseType);
	}

	public void start() throws IOException {
		try {
			initRequestFactory() ;

			// The async template is built over the same factory and wraps the sync template, so
			// both use the same timeouts and SSL settings.
			restTemplate = new RestTemplate(factory);
			asyncRestTemplate = new AsyncRestTemplate(factory, restTemplate);

			// A LifecycleException from starting the factory or the template is rethrown as
			// IOException, so callers handle a single checked type.
			restTemplate.start() ;
		} catch (LifecycleException e) {
			throw new IOException(e);
		}

	}

	private void initRequestFactory() throws LifecycleException {
		Netty4ClientHttpRequestFactory factory = new Netty4ClientHttpRequestFactory();
		// The connect timeout is fixed at 5000 ms, while the read timeout comes from
		// COMMON_TIMEOUT_KEY and defaults to 300000 ms (five minutes).
		factory.setConnectTimeout(5000);
		
		factory.setReadTimeout(uri.runtimeParameter().getInt(Constants.COMMON_TIMEOUT_KEY, 300000));
		// SSL is used only when SSL_USABLE_KEY is true, and then with no client authentication.
		// Any error while building the context becomes a LifecycleException.
		final boolean isSsl = uri.runtimeParameter().getBoolean(Constants.SSL_USABLE_KEY, false);
		if(isSsl) {
			try {
				factory.setSslContext(new JdkSslContext(SSLHelper.createContext(uri.runtimeParameter(),true),true,ClientAuth.NONE));
			} catch (Exception e) {
				throw new LifecycleException(e);
			}
		}
		
		// The field is set only after configuration succeeds, and the factory is started before
		// start() builds the templates over it.
		this.factory = factory;
		this.factory.start();
	}

	public void stop() {
		try {
			this.restTemplate.destroy();
		} catch (LifecycleException e) {
			logger.error("关闭Http资源异常",e);
		}
	}

}
