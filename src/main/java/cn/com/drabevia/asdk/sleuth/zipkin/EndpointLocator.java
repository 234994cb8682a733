package cn.com.drabevia.asdk.sleuth.zipkin;

import zipkin2.Endpoint;

/**
 * The endpoint of this process in the reported spans.
 */
public interface EndpointLocator {

    Endpoint local();
}
