package cn.com.drabevia.asdk.http.server.web.mapping;

import cn.com.drabevia.asdk.http.server.web.ServerWebExchange;

/**
 * Runs one kind of handler.
 */
public interface HandlerAdapter {

  boolean supports(Object handler);

  /**
   * Returns the result to handle further, or null when the handler wrote the response itself.
   */
  HandlerResult handle(ServerWebExchange exchange, Object handler);

}
