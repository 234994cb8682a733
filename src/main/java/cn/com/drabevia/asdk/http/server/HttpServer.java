package cn.com.drabevia.asdk.http.server;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.Map;

/**
 * A server bound to the host and port of its URI, passing every request to its handler.
 */
public abstract class HttpServer {

  protected URI uri;

  protected final HttpHandler httpHandler;

  protected final Map<String, Object> paraments;

  protected HttpServer(URI uri, HttpHandler httpHandler, Map<String, Object> paraments) {
    this.uri = uri;
    this.httpHandler = httpHandler;
    this.paraments = paraments == null ? Collections.<String, Object>emptyMap() : paraments;
  }

  public URI getUri() {
    return uri;
  }

  public HttpHandler getHttpHandler() {
    return httpHandler;
  }

  public abstract void start() throws IOException;

  public abstract void destroy() throws IOException;

}
