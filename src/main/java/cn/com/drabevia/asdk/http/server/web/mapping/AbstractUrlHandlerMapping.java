/*
 * Resolves a request's handler from registered URL patterns, matched against the path within the
 * application. Each registration is stored twice: by its raw pattern string for a direct lookup,
 * and by its parsed PathPattern for matching. Both maps are concurrent, so registering and
 * unregistering can run alongside lookups.
 */
package cn.com.drabevia.asdk.http.server.web.mapping;

import org.springframework.http.server.PathContainer;
import org.springframework.web.util.pattern.PathPattern;
import org.springframework.web.util.pattern.PathPatternParser;
import cn.com.drabevia.asdk.http.server.web.ServerWebExchange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps URL patterns to handlers. The path within the application is matched; an exact pattern
 * wins, otherwise the most specific matching pattern.
 */
public abstract class AbstractUrlHandlerMapping implements HandlerMapping {

  private final PathPatternParser parser = new PathPatternParser();
  private final Map<String, Object> handlers = new ConcurrentHashMap<>();
  private final Map<PathPattern, Object> patterns = new ConcurrentHashMap<>();

  protected void registerHandler(String pattern, Object handler) {
    PathPattern parsed = parser.parse(pattern);
    handlers.put(pattern, handler);
    patterns.put(parsed, handler);
  }

  protected void unregisterHandler(String pattern) {
    handlers.remove(pattern);
    patterns.remove(parser.parse(pattern));
  }

  @Override
  public Object getHandler(ServerWebExchange exchange) {
    PathContainer path = exchange.getRequest().getPath().pathWithinApplication();
    // The direct lookup hits only when the path text equals a registered pattern string. For
    // example, "/users" registered and requested hits here, while "/users/{id}" is found only
    // through the scan below.
    Object handler = handlers.get(path.value());
    if (handler != null) {
      return handler;
    }
    List<PathPattern> matches = new ArrayList<>();
    for (PathPattern pattern : patterns.keySet()) {
      if (pattern.matches(path)) {
        matches.add(pattern);
      }
    }
    if (matches.isEmpty()) {
      return null;
    }
    Collections.sort(matches, PathPattern.SPECIFICITY_COMPARATOR);
    return patterns.get(matches.get(0));
  }

}
