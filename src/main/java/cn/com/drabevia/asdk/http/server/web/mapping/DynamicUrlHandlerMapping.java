package cn.com.drabevia.asdk.http.server.web.mapping;

import cn.com.drabevia.asdk.http.server.web.WebHandler;

/**
 * URL patterns that can be added and removed while the server runs.
 */
public class DynamicUrlHandlerMapping extends AbstractUrlHandlerMapping {

  public void register(String pattern, WebHandler handler) {
    registerHandler(pattern, handler);
  }

  public void unRegister(String pattern) {
    unregisterHandler(pattern);
  }

}
