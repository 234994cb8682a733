/*
 * Wraps an already configured JDK SSLContext as a Netty SslContext, for either the client or the
 * server side. The longer constructor replaces a null cipher filter with Netty's identity filter
 * before passing the arguments on.
 */
package cn.com.drabevia.asdk.http.server.web.support.netty;

import io.netty.handler.ssl.ApplicationProtocolConfig;
import io.netty.handler.ssl.CipherSuiteFilter;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.IdentityCipherSuiteFilter;

import javax.net.ssl.SSLContext;

/**
 * Netty's JDK ssl context over a ready SSLContext; a null cipher filter keeps the ciphers as
 * given.
 */
@SuppressWarnings("deprecation")
public class JdkSslContext extends io.netty.handler.ssl.JdkSslContext {

  public JdkSslContext(SSLContext sslContext, boolean isClient, ClientAuth clientAuth) {
    super(sslContext, isClient, clientAuth);
  }

  public JdkSslContext(SSLContext sslContext, boolean isClient, Iterable<String> ciphers,
      CipherSuiteFilter cipherFilter, ApplicationProtocolConfig apn, ClientAuth clientAuth) {
    super(sslContext, isClient, ciphers,
        cipherFilter == null ? IdentityCipherSuiteFilter.INSTANCE : cipherFilter, apn, clientAuth);
  }

}
