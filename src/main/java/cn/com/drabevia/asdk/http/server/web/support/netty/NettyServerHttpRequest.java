/*
 * Copies the method, headers, body bytes, query parameters and protocol version out of a Netty
 * FullHttpRequest in the constructor, then serves them from fields, so nothing reads Netty's
 * buffer after construction. The absolute URI is rebuilt from the scheme flag, the Host header (or
 * the server URI's host and port when that header is absent) and the request target.
 */
package cn.com.drabevia.asdk.http.server.web.support.netty;

import org.springframework.http.HttpHeaders;
import org.springframework.http.server.RequestPath;
import cn.com.drabevia.asdk.http.server.ServerHttpRequest;
import io.netty.buffer.ByteBufUtil;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * A request copied out of Netty's aggregated request, so it stays readable after Netty releases
 * its buffers.
 */
class NettyServerHttpRequest implements ServerHttpRequest {

  private final String method;
  private final URI uri;
  private final RequestPath path;
  private final HttpHeaders headers = new HttpHeaders();
  private final byte[] body;
  private final Map<String, List<String>> queryParams;
  private final String version;

  NettyServerHttpRequest(FullHttpRequest request, boolean https, URI serverUri) {
    this.method = request.method().name();
    for (Map.Entry<String, String> entry : request.headers()) {
      headers.add(entry.getKey(), entry.getValue());
    }
    String host = request.headers().get("Host");
    if (host == null) {
      host = serverUri.getHost() + ":" + serverUri.getPort();
    }
    this.uri = URI.create((https ? "https" : "http") + "://" + host + request.uri());
    // An empty context path makes the whole path the application path.
    this.path = RequestPath.parse(uri, "");
    // Copies the readable bytes into a new array without moving the buffer's reader index; the
    // copy outlives Netty's release of the content.
    this.body = ByteBufUtil.getBytes(request.content());
    // The decoder reads the query of the raw target and groups repeated names, so "/a?x=1&x=2"
    // gives x -> [1, 2].
    this.queryParams = new QueryStringDecoder(request.uri()).parameters();
    this.version = request.protocolVersion().text();
  }

  @Override
  public String getMethodValue() {
    return method;
  }

  @Override
  public URI getURI() {
    return uri;
  }

  @Override
  public RequestPath getPath() {
    return path;
  }

  @Override
  public HttpHeaders getHeaders() {
    return headers;
  }

  @Override
  public InputStream getBody() {
    // A new stream on each call lets the body be read more than once.
    return new ByteArrayInputStream(body);
  }

  @Override
  public Map<String, List<String>> getQueryParams() {
    return queryParams;
  }

  @Override
  public String getVersion() {
    return version;
  }

}
