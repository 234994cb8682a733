/*
 * Per-request interceptor that receives the exchange and the chain to continue.
 */
package cn.com.drabevia.asdk.http.server.web;

/**
 * Http过滤器。
 */
public interface WebFilter {

  void filter(ServerWebExchange exchange, WebFilterChain chain);

}
