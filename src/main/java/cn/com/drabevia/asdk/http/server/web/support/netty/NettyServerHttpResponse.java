/*
 * Collects status, headers and body in memory and turns them into one Netty FullHttpResponse when
 * close runs. The closed flag makes close and fail act at most once, and fail overwrites the
 * buffered body with a 500 answer before closing. The Connection header and whether the channel is
 * closed after the write come from the keepAlive flag, any Connection: close the handler set, and
 * whether the HTTP version keeps connections alive by default.
 */
package cn.com.drabevia.asdk.http.server.web.support.netty;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import cn.com.drabevia.asdk.http.server.ServerHttpResponse;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Buffers status, headers and body; close sends them in one Netty response. Close may be called
 * from any thread, and only the first call sends.
 */
class NettyServerHttpResponse implements ServerHttpResponse {

  private final Channel channel;
  private final HttpVersion version;
  private final boolean keepAlive;
  private final HttpHeaders headers = new HttpHeaders();
  private final ByteArrayOutputStream body = new ByteArrayOutputStream();
  /**
   * Flipped by the first close; compareAndSet lets exactly one caller build and write the
   * response.
   */
  private final AtomicBoolean closed = new AtomicBoolean();
  /**
   * Volatile, so a status set on one thread is seen by the thread that runs close.
   */
  private volatile HttpStatus status = HttpStatus.OK;

  NettyServerHttpResponse(Channel channel, HttpVersion version, boolean keepAlive) {
    this.channel = channel;
    this.version = version;
    this.keepAlive = keepAlive;
  }

  @Override
  public HttpHeaders getHeaders() {
    return headers;
  }

  @Override
  public OutputStream getBody() {
    return body;
  }

  @Override
  public void setStatusCode(HttpStatus status) {
    this.status = status;
  }

  /**
   * The body is sent whole on close; nothing goes out before.
   */
  @Override
  public void flush() {
  }

  @Override
  public void close() {
    // A later caller returns at once, so the response is never written twice.
    if (!closed.compareAndSet(false, true)) {
      return;
    }
    byte[] bytes;
    // Locks the same object as fail's reset and rewrite, so the bytes taken are either all of the
    // handler's body or all of the error body.
    synchronized (body) {
      bytes = body.toByteArray();
    }
    FullHttpResponse response = new DefaultFullHttpResponse(version,
        HttpResponseStatus.valueOf(status.value()), Unpooled.wrappedBuffer(bytes));
    for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
      response.headers().add(entry.getKey(), entry.getValue());
    }
    // Set after the handler's headers are copied, replacing any value it gave, so the length
    // always matches the bytes sent.
    response.headers().set(HttpHeaderNames.CONTENT_LENGTH, bytes.length);
    // Example: HTTP/1.0 with keepAlive true and no Connection header keeps the channel open, and
    // the branch below adds "keep-alive" because 1.0 does not assume it; HTTP/1.1 gets no header.
    boolean close = !keepAlive
        || HttpHeaderValues.CLOSE.contentEqualsIgnoreCase(response.headers().get(HttpHeaderNames.CONNECTION));
    if (close) {
      response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE);
    } else if (!version.isKeepAliveDefault()) {
      response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
    }
    ChannelFuture future = channel.writeAndFlush(response);
    if (close) {
      // The channel closes only after the write completes, so the client receives the whole
      // response first.
      future.addListener(ChannelFutureListener.CLOSE);
    }
  }

  /**
   * Answers 500 with a generic reason, unless the response was already sent.
   */
  void fail(Throwable e) {
    if (closed.get()) {
      return;
    }
    status = HttpStatus.INTERNAL_SERVER_ERROR;
    // Makes close choose the closing branch, so the channel is shut after the 500 goes out.
    headers.setConnection("close");
    synchronized (body) {
      // Drops whatever the handler had already written before the failure.
      body.reset();
      byte[] reason = HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase().getBytes(StandardCharsets.UTF_8);
      body.write(reason, 0, reason.length);
    }
    close();
  }

}
