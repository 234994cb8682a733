/*
 * Appends one mapping and one adapter after the defaults that DispatcherHandler's constructor has
 * already set up, so both are consulted after the built-in entries.
 */
package cn.com.drabevia.asdk.http.server.web.handler;

import cn.com.drabevia.asdk.http.server.web.mapping.HandlerAdapter;
import cn.com.drabevia.asdk.http.server.web.mapping.HandlerMapping;

/**
 * 在默认策略之外追加一个处理映射和处理适配器的Handler。
 */
public class SingleDispatcherHandler extends DispatcherHandler {

  public SingleDispatcherHandler(HandlerMapping handlerMapping, HandlerAdapter adapter) {
    // The lists are non-null here because the implicit super() has already run initStrategies.
    this.handlerMappings.add(handlerMapping);
    this.handlerAdapters.add(adapter);
  }

}
