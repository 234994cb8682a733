package cn.com.drabevia.asdk.http.server;

import org.springframework.http.server.RequestPath;

import java.net.URI;

/**
 * Builds the request path of a URI, with the given context path.
 */
public final class DefaultRequestPath {

  private DefaultRequestPath() {
  }

  public static RequestPath parse(URI uri, String contextPath) {
    return RequestPath.parse(uri, contextPath);
  }

}
