/*
 * Works out the list of media types for a request from the exchange, or throws
 * HttpMediaTypeNotAcceptableException instead of returning a list.
 */
package cn.com.drabevia.asdk.http.server.web.accept;

import org.springframework.http.MediaType;
import cn.com.drabevia.asdk.http.server.web.HttpMediaTypeNotAcceptableException;
import cn.com.drabevia.asdk.http.server.web.ServerWebExchange;

import java.util.List;

/**
 * 根据Http的请求信息对媒体类型进行解析获取。
 **/
public interface ContentNegotiationStrategy {

  List<MediaType> resolveMediaTypes(ServerWebExchange exchange)
      throws HttpMediaTypeNotAcceptableException;

}
