package cn.com.drabevia.asdk.http.server.web;

import cn.com.drabevia.asdk.http.server.ServerHttpRequest;
import cn.com.drabevia.asdk.http.server.ServerHttpResponse;

import java.util.Locale;

/**
 * One request and its response, with attributes kept for the duration of the exchange.
 */
public interface ServerWebExchange {

  ServerHttpRequest getRequest();

  ServerHttpResponse getResponse();

  Object getAttribute(String name);

  void setAttribute(String name, Object value);

  /**
   * The session of this exchange, or null when the server keeps no sessions.
   */
  WebSession getSession();

  /**
   * The locale resolved for the request, or the default locale when none was resolved.
   */
  Locale getLocale();

}
