/*
 * Registers a fixed set of URL patterns once, when the mapping is built. Later changes to the
 * builder do not reach a mapping that has already been built.
 */
package cn.com.drabevia.asdk.http.server.web.mapping;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A fixed map of URL patterns to handlers, built once.
 */
public class SimpleUrlHandlerMapping extends AbstractUrlHandlerMapping {

  private SimpleUrlHandlerMapping(Map<String, ?> urlMap) {
    for (Map.Entry<String, ?> entry : urlMap.entrySet()) {
      String url = entry.getKey();
      // A pattern without a leading slash gets one, so "users" is registered as "/users" and
      // matches the request path "/users".
      registerHandler(url.startsWith("/") ? url : "/" + url, entry.getValue());
    }
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    private final Map<String, Object> urlMap = new LinkedHashMap<>();

    public Builder setUrlMap(Map<String, ?> urlMap) {
      this.urlMap.clear();
      this.urlMap.putAll(urlMap);
      return this;
    }

    public SimpleUrlHandlerMapping build() {
      return new SimpleUrlHandlerMapping(urlMap);
    }
  }

}
