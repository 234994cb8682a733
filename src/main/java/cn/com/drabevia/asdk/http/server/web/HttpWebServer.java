/*
 * Builds the request-handling chain for an HttpServer. The chain starts either from a given web
 * handler or from one mapping plus one adapter wrapped in a SingleDispatcherHandler. Both
 * constructors pass through initHandler, which reads the shared parameter map to decide on
 * sessions. It then adds a status-reporting exception handler, a filter step and Accept-header
 * locale resolution.
 */
package cn.com.drabevia.asdk.http.server.web;

import cn.com.drabevia.asdk.http.server.HttpHandler;
import cn.com.drabevia.asdk.http.server.HttpServer;
import cn.com.drabevia.asdk.http.server.web.adapter.WebHttpHandlerBuilder;
import cn.com.drabevia.asdk.http.server.web.handler.ResponseStatusExceptionHandler;
import cn.com.drabevia.asdk.http.server.web.handler.SingleDispatcherHandler;
import cn.com.drabevia.asdk.http.server.web.i18n.AcceptHeaderLocaleContextResolver;
import cn.com.drabevia.asdk.http.server.web.mapping.HandlerAdapter;
import cn.com.drabevia.asdk.http.server.web.mapping.HandlerMapping;
import cn.com.drabevia.asdk.http.server.web.session.OneoffWebSessionManager;

import java.net.URI;
import java.util.Map;

/**
 * 基于Web习惯的Http服务器。
 */
public abstract class HttpWebServer extends HttpServer {

  /**
   * Key in the parameter map; its value must be a Boolean or absent.
   */
  public static final String CONFIG_SESSION = "config.web.session.oneoff";

  protected HttpWebServer(URI uri, WebHandler webHandler, Map<String, Object> paraments) {
    super(uri, initHandler(webHandler, paraments), paraments);
  }

  protected HttpWebServer(URI uri, HandlerMapping handlerMapping, HandlerAdapter adapter,
      Map<String, Object> paraments) {
    super(uri, initHandler(new SingleDispatcherHandler(handlerMapping, adapter), paraments),
        paraments);
  }

  /**
   * Static because it runs inside the super(...) argument list, before the instance exists.
   */
  private static HttpHandler initHandler(WebHandler webHandler, Map<String, Object> paraments) {
    WebHttpHandlerBuilder builder = WebHttpHandlerBuilder.webHandler(webHandler);
    // Absent or false leaves the builder without a session manager; a non-Boolean value throws
    // ClassCastException at this cast.
    Boolean sessionEnabled = (Boolean) paraments.get(CONFIG_SESSION);
    if (sessionEnabled != null && sessionEnabled) {
      builder.sessionManager(new OneoffWebSessionManager());
    }
    HttpHandler httpHandler = builder
        .exceptionHandler(new ResponseStatusExceptionHandler())//异常拦截
        .filter()
        .localeContextResolver(new AcceptHeaderLocaleContextResolver())//地区解析器设置
        .build();
    return httpHandler;
  }
}
