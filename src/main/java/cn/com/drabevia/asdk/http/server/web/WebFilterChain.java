/*
 * Passes the exchange on to the rest of the chain.
 */
package cn.com.drabevia.asdk.http.server.web;

/**
 * 一个Web过滤链。
 */
public interface WebFilterChain {

  void filter(ServerWebExchange exchange);

}
