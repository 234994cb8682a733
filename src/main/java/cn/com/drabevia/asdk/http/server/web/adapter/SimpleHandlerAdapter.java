package cn.com.drabevia.asdk.http.server.web.adapter;

import cn.com.drabevia.asdk.http.server.web.ServerWebExchange;
import cn.com.drabevia.asdk.http.server.web.WebHandler;
import cn.com.drabevia.asdk.http.server.web.mapping.HandlerAdapter;
import cn.com.drabevia.asdk.http.server.web.mapping.HandlerResult;

/**
 * Runs handlers that are WebHandlers. They write the response themselves, so there is no result.
 */
public class SimpleHandlerAdapter implements HandlerAdapter {

  @Override
  public boolean supports(Object handler) {
    return handler instanceof WebHandler;
  }

  @Override
  public HandlerResult handle(ServerWebExchange exchange, Object handler) {
    ((WebHandler) handler).handle(exchange);
    return null;
  }

}
