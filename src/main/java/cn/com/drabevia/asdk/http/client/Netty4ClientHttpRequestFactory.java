package cn.com.drabevia.asdk.http.client;

import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;

/**
 * Spring's Netty request factory, serving both the blocking and the async templates, with the
 * SDK's lifecycle: set the timeouts and the SSL context first, then call start().
 */
public class Netty4ClientHttpRequestFactory extends org.springframework.http.client.Netty4ClientHttpRequestFactory {

	/**
	 * Completes the set-up (Spring's afterPropertiesSet); a failure comes out as a LifecycleException.
	 */
	public void start() throws LifecycleException {
		try {
			afterPropertiesSet();
		} catch (RuntimeException e) {
			throw LifecycleException.wrap(e);
		}
	}

}
