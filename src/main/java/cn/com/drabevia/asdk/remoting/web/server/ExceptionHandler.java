/*
 * Writes a failed invocation's throwable into the HTTP response, using the request charset.
 */
package cn.com.drabevia.asdk.remoting.web.server;

import cn.com.drabevia.asdk.http.server.ServerHttpResponse;

public interface ExceptionHandler {

	public void handle(ServerHttpResponse response, Throwable throwable, String charset) throws Throwable;

}
