package cn.com.drabevia.asdk.http.server.web.mapping;

import cn.com.drabevia.asdk.http.server.web.ServerWebExchange;

/**
 * Writes a handler's result into the response.
 */
public interface HandlerResultHandler {

  boolean supports(HandlerResult result);

  void handleResult(ServerWebExchange exchange, HandlerResult result);

}
