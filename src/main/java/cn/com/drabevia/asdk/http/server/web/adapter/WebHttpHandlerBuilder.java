/*
 * Collects a web handler, filters, exception handlers, an optional session manager and an optional
 * locale resolver, then wires them into a single HttpHandler. build wraps the web handler in a
 * filtering handler and wraps that in an exception-handling handler. It returns an HttpHandler
 * that creates an exchange for each request and passes it to the outer wrapper. Builder methods
 * return the builder for chaining, and filters and exception handlers accumulate across calls in
 * the order they are given.
 */
package cn.com.drabevia.asdk.http.server.web.adapter;

import cn.com.drabevia.asdk.http.server.HttpHandler;
import cn.com.drabevia.asdk.http.server.ServerHttpRequest;
import cn.com.drabevia.asdk.http.server.ServerHttpResponse;
import cn.com.drabevia.asdk.http.server.web.ServerWebExchange;
import cn.com.drabevia.asdk.http.server.web.WebExceptionHandler;
import cn.com.drabevia.asdk.http.server.web.WebFilter;
import cn.com.drabevia.asdk.http.server.web.WebHandler;
import cn.com.drabevia.asdk.http.server.web.handler.ExceptionHandlingWebHandler;
import cn.com.drabevia.asdk.http.server.web.handler.FilteringWebHandler;
import cn.com.drabevia.asdk.http.server.web.i18n.AcceptHeaderLocaleContextResolver;
import cn.com.drabevia.asdk.http.server.web.session.OneoffWebSessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the HttpHandler of a server: each request becomes an exchange that passes the exception
 * handlers, then the filters, then the web handler.
 */
public class WebHttpHandlerBuilder {

  private final WebHandler webHandler;
  private final List<WebFilter> filters = new ArrayList<>();
  private final List<WebExceptionHandler> exceptionHandlers = new ArrayList<>();
  private OneoffWebSessionManager sessionManager;
  private AcceptHeaderLocaleContextResolver localeContextResolver;

  private WebHttpHandlerBuilder(WebHandler webHandler) {
    this.webHandler = webHandler;
  }

  public static WebHttpHandlerBuilder webHandler(WebHandler webHandler) {
    return new WebHttpHandlerBuilder(webHandler);
  }

  public WebHttpHandlerBuilder sessionManager(OneoffWebSessionManager manager) {
    this.sessionManager = manager;
    return this;
  }

  public WebHttpHandlerBuilder exceptionHandler(WebExceptionHandler... handlers) {
    this.exceptionHandlers.addAll(Arrays.asList(handlers));
    return this;
  }

  public WebHttpHandlerBuilder filter(WebFilter... filters) {
    this.filters.addAll(Arrays.asList(filters));
    return this;
  }

  public WebHttpHandlerBuilder localeContextResolver(AcceptHeaderLocaleContextResolver resolver) {
    this.localeContextResolver = resolver;
    return this;
  }

  public HttpHandler build() {
    final WebHandler handler = new ExceptionHandlingWebHandler(
        new FilteringWebHandler(webHandler, filters), exceptionHandlers);
    // The session manager and locale resolver are copied into final locals here. Calling
    // sessionManager or localeContextResolver after build therefore does not change a handler that
    // has already been built.
    final OneoffWebSessionManager sessions = sessionManager;
    final AcceptHeaderLocaleContextResolver locales = localeContextResolver;
    return new HttpHandler() {
      @Override
      public void handle(ServerHttpRequest request, ServerHttpResponse response) {
        // A new exchange per request keeps attributes, session and cached locale from carrying
        // over between requests.
        ServerWebExchange exchange =
            new DefaultServerWebExchange(request, response, sessions, locales);
        handler.handle(exchange);
      }
    };
  }

}
