/*
 * Wraps another WebHandler and forwards each exchange to it unchanged. A null delegate is rejected
 * at construction with IllegalArgumentException, so handle never meets a missing delegate.
 * Subclasses can add work around the call.
 */
package cn.com.drabevia.asdk.http.server.web.handler;

import cn.com.drabevia.asdk.http.server.web.ServerWebExchange;
import cn.com.drabevia.asdk.http.server.web.WebHandler;

/**
 * A WebHandler that passes every exchange to its delegate.
 */
public class WebHandlerDecorator implements WebHandler {

  private final WebHandler delegate;

  public WebHandlerDecorator(WebHandler delegate) {
    if (delegate == null) {
      throw new IllegalArgumentException("'delegate' must not be null");
    }
    this.delegate = delegate;
  }

  public WebHandler getDelegate() {
    return this.delegate;
  }

  @Override
  public void handle(ServerWebExchange exchange) {
    this.delegate.handle(exchange);
  }

}
