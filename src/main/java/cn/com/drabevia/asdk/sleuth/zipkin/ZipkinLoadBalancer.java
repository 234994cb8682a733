package cn.com.drabevia.asdk.sleuth.zipkin;

import java.net.URI;

/**
 * Picks the Zipkin instance to report to.
 */
public interface ZipkinLoadBalancer {

    URI instance();
}
