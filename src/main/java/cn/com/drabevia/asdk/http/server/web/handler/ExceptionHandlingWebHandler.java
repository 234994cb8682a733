/*
 * Wraps a delegate handler and sends any Throwable it raises to a fixed list of exception
 * handlers, or rethrows when that list is empty.
 */
package cn.com.drabevia.asdk.http.server.web.handler;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;
import cn.com.drabevia.asdk.http.server.web.ServerWebExchange;
import cn.com.drabevia.asdk.http.server.web.WebExceptionHandler;
import cn.com.drabevia.asdk.http.server.web.WebHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExceptionHandlingWebHandler extends WebHandlerDecorator {

  private final List<WebExceptionHandler> exceptionHandlers;

  public ExceptionHandlingWebHandler(WebHandler delegate, List<WebExceptionHandler> handlers) {
    super(delegate);
    // Read-only copy, so later changes to the caller's list have no effect; a null list fails
    // here.
    this.exceptionHandlers = Collections.unmodifiableList(new ArrayList<>(handlers));
  }

  public List<WebExceptionHandler> getExceptionHandlers() {
    return this.exceptionHandlers;
  }

  @Override
  public void handle(ServerWebExchange exchange) {
    Throwable exception = null;
    try {
      super.handle(exchange);
    } catch (Throwable ex) {
      exception = ex;
    }
    if (exception == null) {
      return;
    }
    //使用用户提供异常处理类
    if (exceptionHandlers == null || exceptionHandlers.isEmpty()) {
      // With no handlers, runtime exceptions propagate unchanged, while checked exceptions and
      // Errors become a 500 ResponseStatusException carrying the cause.
      if (exception instanceof RuntimeException) {
        throw (RuntimeException) exception;
      } else {
        throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, exception.getMessage(),
            exception);
      }
    }
    // Each handler gets the same exception in order and it is not rethrown; a handler that throws
    // stops the rest.
    for (WebExceptionHandler handler : this.exceptionHandlers) {
      handler.handle(exchange, exception);
    }
  }

}
