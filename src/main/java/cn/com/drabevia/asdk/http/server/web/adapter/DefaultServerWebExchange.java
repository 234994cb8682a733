/*
 * Holds one request and its response for the handler chain, along with a concurrent map of
 * attributes that filters and handlers share for that exchange. The session and locale are
 * computed on the first call to their getters and then cached in volatile fields. Without a
 * session manager the session stays null; without a resolver the locale is the JVM default.
 */
package cn.com.drabevia.asdk.http.server.web.adapter;

import cn.com.drabevia.asdk.http.server.ServerHttpRequest;
import cn.com.drabevia.asdk.http.server.ServerHttpResponse;
import cn.com.drabevia.asdk.http.server.web.ServerWebExchange;
import cn.com.drabevia.asdk.http.server.web.WebSession;
import cn.com.drabevia.asdk.http.server.web.i18n.AcceptHeaderLocaleContextResolver;
import cn.com.drabevia.asdk.http.server.web.session.OneoffWebSessionManager;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The exchange built for each request. Session and locale are resolved on first use.
 */
public class DefaultServerWebExchange implements ServerWebExchange {

  private final ServerHttpRequest request;
  private final ServerHttpResponse response;
  private final OneoffWebSessionManager sessionManager;
  private final AcceptHeaderLocaleContextResolver localeResolver;
  /**
   * ConcurrentHashMap rejects null values, so setAttribute turns a null value into a removal
   * instead of storing it.
   */
  private final Map<String, Object> attributes = new ConcurrentHashMap<>();
  private volatile WebSession session;
  private volatile Locale locale;

  public DefaultServerWebExchange(ServerHttpRequest request, ServerHttpResponse response,
      OneoffWebSessionManager sessionManager, AcceptHeaderLocaleContextResolver localeResolver) {
    this.request = request;
    this.response = response;
    this.sessionManager = sessionManager;
    this.localeResolver = localeResolver;
  }

  @Override
  public ServerHttpRequest getRequest() {
    return request;
  }

  @Override
  public ServerHttpResponse getResponse() {
    return response;
  }

  @Override
  public Object getAttribute(String name) {
    return attributes.get(name);
  }

  /**
   * A null value removes the attribute.
   */
  @Override
  public void setAttribute(String name, Object value) {
    if (value == null) {
      attributes.remove(name);
    } else {
      attributes.put(name, value);
    }
  }

  @Override
  public WebSession getSession() {
    // The session is cached only once the manager returns one; if it returns null, each later call
    // asks the manager again.
    if (session == null && sessionManager != null) {
      session = sessionManager.getSession(this);
    }
    return session;
  }

  @Override
  public Locale getLocale() {
    // The default locale is read on the first call, so a later change to the JVM default does not
    // reach this exchange.
    if (locale == null) {
      locale = localeResolver != null ? localeResolver.resolveLocale(this) : Locale.getDefault();
    }
    return locale;
  }

}
