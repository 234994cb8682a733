/*
 * Routes each exchange through three ordered strategy lists. The first mapping that yields a
 * handler wins, the first adapter that supports that handler invokes it, and the first result
 * handler that supports the returned result processes it. The constructor fills the lists through
 * initStrategies. That gives one SimpleUrlHandlerMapping built from an empty URL map, one
 * SimpleHandlerAdapter, and an empty result-handler list. Subclasses can append to the protected
 * lists once the superclass constructor returns.
 */
package cn.com.drabevia.asdk.http.server.web.handler;

import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.lang.Nullable;
import cn.com.drabevia.asdk.http.server.ServerHttpRequest;
import cn.com.drabevia.asdk.http.server.web.ServerWebExchange;
import cn.com.drabevia.asdk.http.server.web.WebHandler;
import cn.com.drabevia.asdk.http.server.web.adapter.SimpleHandlerAdapter;
import cn.com.drabevia.asdk.http.server.web.mapping.HandlerAdapter;
import cn.com.drabevia.asdk.http.server.web.mapping.HandlerMapping;
import cn.com.drabevia.asdk.http.server.web.mapping.HandlerMappingNotFoundException;
import cn.com.drabevia.asdk.http.server.web.mapping.HandlerResult;
import cn.com.drabevia.asdk.http.server.web.mapping.HandlerResultHandler;
import cn.com.drabevia.asdk.http.server.web.mapping.SimpleUrlHandlerMapping;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Web核心处理类。
 */
@SuppressWarnings("rawtypes")
public class DispatcherHandler implements WebHandler {

  private static final Logger logger = LoggerFactory.getLogger(DispatcherHandler.class);

  /**
   * Consulted in list order; handle throws HandlerMappingNotFoundException if the list is null or
   * no entry returns a handler.
   */
  @Nullable
  protected List<HandlerMapping> handlerMappings;

  @Nullable
  protected List<HandlerAdapter> handlerAdapters;

  /**
   * Empty by default, so any non-null HandlerResult ends in IllegalStateException until an entry
   * is added.
   */
  @Nullable
  protected List<HandlerResultHandler> resultHandlers;

  public DispatcherHandler() {
    initStrategies();
  }

  @Nullable
  public final List<HandlerMapping> getHandlerMappings() {
    return handlerMappings;
  }

  /**
   * Overridable and called from the constructor, so an override runs before subclass field
   * initializers.
   */
  protected void initStrategies() {
    ArrayList<HandlerMapping> mappings = new ArrayList<>();
    AnnotationAwareOrderComparator.sort(mappings);
    addSimple(mappings);
    this.handlerMappings = mappings;

    this.handlerAdapters = new ArrayList<>();
    this.handlerAdapters.add(new SimpleHandlerAdapter());
    AnnotationAwareOrderComparator.sort(this.handlerAdapters);

    this.resultHandlers = new ArrayList<>();
    AnnotationAwareOrderComparator.sort(this.resultHandlers);
  }

  private void addSimple(ArrayList<HandlerMapping> mappings) {
    SimpleUrlHandlerMapping.Builder builder = SimpleUrlHandlerMapping.builder();
    builder.setUrlMap(new HashMap<>());
    mappings.add(builder.build());
  }

  @Override
  public void handle(ServerWebExchange exchange) {
    // The guard avoids building the message string when debug logging is off.
    if (logger.isDebugEnabled()) {
      ServerHttpRequest request = exchange.getRequest();
      logger.debug(
          "Processing " + request.getMethodValue() + " request for [" + request.getURI() + "]");
    }
    if (this.handlerMappings == null) {
      throw new HandlerMappingNotFoundException();
    }

    // Stops at the first non-null handler. For example, with the default mapping plus one appended
    // mapping, the appended one is asked only when the default returns null.
    Object handler = null;
    for (HandlerMapping handlerMapping : this.handlerMappings) {
      handler = handlerMapping.getHandler(exchange);
      if (handler != null) {
        break;
      }
    }
    if (handler == null) {
      throw new HandlerMappingNotFoundException(exchange.getRequest().getPath().toString());
    }

    HandlerResult result = invokeHandler(exchange, handler);
    handleResult(exchange, result);
  }

  /**
   * The first adapter whose supports returns true handles the call; a null list or no match throws
   * IllegalStateException naming the handler.
   */
  protected HandlerResult invokeHandler(ServerWebExchange exchange, Object handler) {
    if (this.handlerAdapters != null) {
      for (HandlerAdapter handlerAdapter : this.handlerAdapters) {
        if (handlerAdapter.supports(handler)) {
          return handlerAdapter.handle(exchange, handler);
        }
      }
    }
    throw new IllegalStateException("No HandlerAdapter: " + handler);
  }

  protected void handleResult(ServerWebExchange exchange, HandlerResult result) {
    // A null result skips result-handler lookup, so handle completes even though the default
    // result-handler list is empty.
    if (result == null) {
      return;
    }
    getResultHandler(result).handleResult(exchange, result);
  }

  private HandlerResultHandler getResultHandler(HandlerResult handlerResult) {
    if (this.resultHandlers != null) {
      for (HandlerResultHandler resultHandler : this.resultHandlers) {
        if (resultHandler.supports(handlerResult)) {
          return resultHandler;
        }
      }
    }
    throw new IllegalStateException(
        "No HandlerResultHandler for " + handlerResult.getReturnValue());
  }

}
