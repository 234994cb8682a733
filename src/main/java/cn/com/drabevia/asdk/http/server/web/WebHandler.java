package cn.com.drabevia.asdk.http.server.web;

/**
 * 处理服务器上的Web请求。
 */
public interface WebHandler {

  /**
   * 处理服务器端的Http请求。
   *
   * @param exchange 服务器和服务器请求/响应交换信息
   */
  void handle(ServerWebExchange exchange);

}
