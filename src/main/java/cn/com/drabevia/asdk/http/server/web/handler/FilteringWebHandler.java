/*
 * Runs web filters before the wrapped handler by building a new DefaultWebFilterChain for every
 * request; with no filters it calls the delegate directly.
 */
package cn.com.drabevia.asdk.http.server.web.handler;

import org.springframework.util.CollectionUtils;
import cn.com.drabevia.asdk.http.server.web.ServerWebExchange;
import cn.com.drabevia.asdk.http.server.web.WebFilter;
import cn.com.drabevia.asdk.http.server.web.WebHandler;

import java.util.Arrays;
import java.util.List;

/**
 * Filter的包装类，一般用户不需要直接使用。
 */
public class FilteringWebHandler extends WebHandlerDecorator {

  private final WebFilter[] filters;

  public FilteringWebHandler(WebHandler webHandler, List<WebFilter> filters) {
    super(webHandler);
    // A null or empty list becomes a zero-length array, so handle never sees null.
    this.filters =
        !CollectionUtils.isEmpty(filters) ? filters.toArray(new WebFilter[filters.size()])
            : new WebFilter[0];
  }

  /**
   * Fixed-size list view backed by the internal array.
   */
  public List<WebFilter> getFilters() {
    return Arrays.asList(this.filters);
  }

  @Override
  public void handle(ServerWebExchange exchange) {
    if (this.filters.length == 0) {
      super.handle(exchange);
    } else {
      DefaultWebFilterChain chain =
          new DefaultWebFilterChain(getDelegate(), this.filters);
      chain.filter(exchange);
    }
  }

}
