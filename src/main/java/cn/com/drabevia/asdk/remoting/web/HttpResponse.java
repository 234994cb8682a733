package cn.com.drabevia.asdk.remoting.web;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;

/**
 * A service's own HTTP answer: returned by a provider method, its status, headers and body are sent
 * as they are.
 */
public class HttpResponse {

	private final HttpStatus status;
	private final HttpHeaders headers;
	private final byte[] body;

	public HttpResponse(HttpStatus status, HttpHeaders headers, byte[] body) {
		this.status = status;
		this.headers = headers == null ? new HttpHeaders() : headers;
		this.body = body == null ? new byte[0] : body;
	}

	public HttpStatus getStatus() {
		return status;
	}

	public HttpHeaders getHeaders() {
		return headers;
	}

	public byte[] getBody() {
		return body;
	}
}
