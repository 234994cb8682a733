package cn.com.drabevia.asdk.http.server;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A blocking server-side http response. The status is 200 until set. The body is buffered and
 * sent with the headers on close, which may be called from another thread.
 */
public interface ServerHttpResponse {

  HttpHeaders getHeaders();

  OutputStream getBody() throws IOException;

  void setStatusCode(HttpStatus status);

  void flush() throws IOException;

  void close();

}
