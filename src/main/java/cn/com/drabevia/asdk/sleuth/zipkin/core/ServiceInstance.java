package cn.com.drabevia.asdk.sleuth.zipkin.core;

/**
 * A running instance of a service.
 */
public interface ServiceInstance {

    String getHost();

    int getPort();
}
