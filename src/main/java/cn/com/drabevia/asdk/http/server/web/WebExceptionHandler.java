/*
 * Callback that receives the exchange and the failure raised while handling it.
 */
package cn.com.drabevia.asdk.http.server.web;

/**
 * 错误信息处理器。
 **/
public interface WebExceptionHandler {

  void handle(ServerWebExchange exchange, Throwable ex);

}
