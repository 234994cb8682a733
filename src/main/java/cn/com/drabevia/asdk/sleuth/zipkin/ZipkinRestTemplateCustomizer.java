package cn.com.drabevia.asdk.sleuth.zipkin;

import cn.com.drabevia.asdk.http.client.rest.RestTemplate;

/**
 * Adjusts the template that posts spans to Zipkin before its sender is built.
 */
public interface ZipkinRestTemplateCustomizer {

    void customize(RestTemplate restTemplate);
}
