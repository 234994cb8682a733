/*
 * Runs a fixed array of filters in order and then the final handler, giving each filter a chain
 * positioned at the next index. No chain is mutated: each step creates a new chain at index plus
 * one. A filter that never calls its chain ends the request there, and one that calls it twice
 * runs the rest twice.
 */
package cn.com.drabevia.asdk.http.server.web.handler;

import cn.com.drabevia.asdk.http.server.web.ServerWebExchange;
import cn.com.drabevia.asdk.http.server.web.WebFilter;
import cn.com.drabevia.asdk.http.server.web.WebFilterChain;
import cn.com.drabevia.asdk.http.server.web.WebHandler;

/**
 * Calls the filters in order; after the last one the handler runs.
 */
public class DefaultWebFilterChain implements WebFilterChain {

  private final WebHandler handler;
  private final WebFilter[] filters;
  private final int index;

  public DefaultWebFilterChain(WebHandler handler, WebFilter... filters) {
    this(handler, filters, 0);
  }

  private DefaultWebFilterChain(WebHandler handler, WebFilter[] filters, int index) {
    this.handler = handler;
    this.filters = filters;
    this.index = index;
  }

  @Override
  public void filter(ServerWebExchange exchange) {
    if (index < filters.length) {
      filters[index].filter(exchange, new DefaultWebFilterChain(handler, filters, index + 1));
    } else {
      handler.handle(exchange);
    }
  }

}
