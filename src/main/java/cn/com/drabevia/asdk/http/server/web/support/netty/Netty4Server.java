/*
 * Serves http, or https when an SslContext is set, on Netty, listening on every local address at
 * the URI's port. start creates a one-thread accept group and an io group. It gives each
 * connection a pipeline of optional TLS, the http codec, an aggregator that joins each request
 * into one message, and a handler that runs the HttpHandler. start and destroy are synchronized
 * over the shared channel and groups, and a second start while bound does nothing.
 */
package cn.com.drabevia.asdk.http.server.web.support.netty;

import cn.com.drabevia.asdk.http.server.web.HttpWebServer;
import cn.com.drabevia.asdk.http.server.web.mapping.HandlerAdapter;
import cn.com.drabevia.asdk.http.server.web.mapping.HandlerMapping;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.ssl.SslContext;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Map;

/**
 * The web server on Netty: binds every address on the URI's port, aggregates each request and
 * passes it through the handler chain. Answers are sent when the response is closed.
 */
public class Netty4Server extends HttpWebServer {

  private static final Logger logger = LoggerFactory.getLogger(Netty4Server.class);

  public static final String CONFIG_IO_THREADS = "config_io_threads";

  public static final String CONFIG_KEEPALIVE = "config_keepalive";

  /**
   * 64 * 1024 * 1024 bytes is 64 MiB. The aggregator rejects larger requests, so they never reach
   * the handler.
   */
  private static final int MAX_CONTENT_LENGTH = 64 * 1024 * 1024;

  /**
   * Volatile because it may be set on another thread than the one calling start; start reads it
   * once into a local.
   */
  private volatile SslContext sslContext;

  private EventLoopGroup bossGroup;

  private EventLoopGroup workerGroup;

  private Channel channel;

  public Netty4Server(URI uri, HandlerMapping handlerMapping, HandlerAdapter adapter,
      Map<String, Object> paraments) {
    super(uri, handlerMapping, adapter, paraments);
  }

  /**
   * Must be set before start; the server then speaks https.
   */
  public void setSslContext(SslContext sslContext) {
    this.sslContext = sslContext;
  }

  public SslContext getSslContext() {
    return sslContext;
  }

  @Override
  public synchronized void start() throws IOException {
    if (channel != null) {
      return;
    }
    Object threads = paraments.get(CONFIG_IO_THREADS);
    // A missing or non-Integer value leaves 0, which Netty treats as its default thread count.
    int ioThreads = threads instanceof Integer ? (Integer) threads : 0;
    // Null or true leave keep-alive to the request, while false turns it off for every response.
    final Boolean keepalive = (Boolean) paraments.get(CONFIG_KEEPALIVE);
    final SslContext ssl = sslContext;
    final boolean https = ssl != null;

    // Both groups use daemon threads, so a running server does not keep the JVM alive by itself.
    bossGroup = new NioEventLoopGroup(1, new DefaultThreadFactory("http-boss", true));
    workerGroup = new NioEventLoopGroup(ioThreads, new DefaultThreadFactory("http-io", true));
    ServerBootstrap bootstrap = new ServerBootstrap()
        .group(bossGroup, workerGroup)
        .channel(NioServerSocketChannel.class)
        .childHandler(new ChannelInitializer<SocketChannel>() {
          @Override
          protected void initChannel(SocketChannel ch) {
            ChannelPipeline pipeline = ch.pipeline();
            // TLS comes first so that the http codec sees decrypted bytes.
            if (ssl != null) {
              pipeline.addLast(ssl.newHandler(ch.alloc()));
            }
            pipeline.addLast(new HttpServerCodec());
            pipeline.addLast(new HttpObjectAggregator(MAX_CONTENT_LENGTH));
            pipeline.addLast(new RequestHandler(https, keepalive));
          }
        });
    try {
      channel = bootstrap.bind(new InetSocketAddress(uri.getPort())).sync().channel();
    } catch (Exception e) {
      // A failed bind releases the groups just created and leaves channel null, so a later start
      // can try again.
      shutdownGroups();
      throw new IOException("Failed to bind port " + uri.getPort() + " for " + uri, e);
    }
    if (logger.isInfoEnabled()) {
      logger.info(String.format("Http%s server started on %s", https ? "s" : "",
          channel.localAddress()));
    }
  }

  @Override
  public synchronized void destroy() throws IOException {
    // The server channel is closed first, waiting without interruption, so it stops accepting
    // connections before the io threads are shut down.
    if (channel != null) {
      channel.close().syncUninterruptibly();
      channel = null;
    }
    shutdownGroups();
  }

  private void shutdownGroups() {
    if (bossGroup != null) {
      bossGroup.shutdownGracefully();
      bossGroup = null;
    }
    if (workerGroup != null) {
      workerGroup.shutdownGracefully();
      workerGroup = null;
    }
  }

  /**
   * Runs the handler chain for each aggregated request. A failure the chain leaves unanswered
   * becomes a 500.
   */
  private class RequestHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
    private final boolean https;
    private final Boolean keepalive;

    RequestHandler(boolean https, Boolean keepalive) {
      this.https = https;
      this.keepalive = keepalive;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest msg) {
      // For example, an HTTP/1.1 request without "Connection: close" stays open only when
      // keepalive is null or true; with false the connection is never kept.
      boolean keepAlive = keepalive == null ? HttpUtil.isKeepAlive(msg) : keepalive && HttpUtil.isKeepAlive(msg);
      NettyServerHttpRequest request = new NettyServerHttpRequest(msg, https, uri);
      NettyServerHttpResponse response =
          new NettyServerHttpResponse(ctx.channel(), msg.protocolVersion(), keepAlive);
      // Throwable is caught, so errors as well as exceptions from the chain are logged and
      // answered here rather than reaching exceptionCaught, which would only close the connection.
      try {
        httpHandler.handle(request, response);
      } catch (Throwable e) {
        logger.error("Failed to handle request " + request.getURI(), e);
        response.fail(e);
      }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
      if (logger.isDebugEnabled()) {
        logger.debug("Http channel failed: " + ctx.channel(), cause);
      }
      // Closing drops the connection without sending an answer.
      ctx.close();
    }
  }

}
