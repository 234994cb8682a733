package cn.com.drabevia.asdk.http.server;

import org.springframework.http.HttpHeaders;
import org.springframework.http.server.RequestPath;

import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * A blocking server-side http request.
 */
public interface ServerHttpRequest {

  String getMethodValue();

  URI getURI();

  RequestPath getPath();

  HttpHeaders getHeaders();

  /**
   * The whole request body; empty when the request has none.
   */
  InputStream getBody();

  /**
   * The decoded query parameters, in request order.
   */
  Map<String, List<String>> getQueryParams();

  /**
   * The protocol version, e.g. "HTTP/1.1".
   */
  String getVersion();

}
