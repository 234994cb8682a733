/*
 * Keeps one ClientHttpResponse per thread in a ThreadLocal; setLocalRsp stores it, localRsp reads
 * it back on that thread, and reset removes it.
 */
package cn.com.drabevia.asdk.http.client.rest.support;

import org.springframework.http.client.ClientHttpResponse;

public class ThreadLocalResponse {
	
	private static ThreadLocal<ClientHttpResponse> _response_ = new ThreadLocal<ClientHttpResponse>();
	
	public static void setLocalRsp(ClientHttpResponse response) {
		// A null response leaves any earlier value in place.
		if (response == null) {
			return;
		}
		_response_.set(response);
	}
	
	public static ClientHttpResponse localRsp() {
		return _response_.get();
	}
	
	public static void reset() {
		_response_.remove();
	}
	
}
