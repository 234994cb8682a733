package cn.com.drabevia.asdk.http.server;

/**
 * Handles one http request on the server, writing the answer into the response.
 */
public interface HttpHandler {

  void handle(ServerHttpRequest request, ServerHttpResponse response);

}
