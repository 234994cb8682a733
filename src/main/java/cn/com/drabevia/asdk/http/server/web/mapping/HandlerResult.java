/*
 * An immutable pair of a handler and the value it returned, passed from a HandlerAdapter to a
 * HandlerResultHandler that writes it.
 */
package cn.com.drabevia.asdk.http.server.web.mapping;

/**
 * What a handler returned, together with the handler.
 */
public class HandlerResult {

  private final Object handler;
  private final Object returnValue;

  public HandlerResult(Object handler, Object returnValue) {
    this.handler = handler;
    this.returnValue = returnValue;
  }

  public Object getHandler() {
    return handler;
  }

  public Object getReturnValue() {
    return returnValue;
  }

}
