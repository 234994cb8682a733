package cn.com.drabevia.asdk.http.server.web.mapping;

import cn.com.drabevia.asdk.http.server.web.ServerWebExchange;

/**
 * Finds the handler of a request.
 */
public interface HandlerMapping {

  /**
   * Returns the handler, or null when this mapping has none for the request.
   */
  Object getHandler(ServerWebExchange exchange);

}
