package cn.com.drabevia.asdk.sleuth.zipkin;

import cn.com.drabevia.asdk.http.client.rest.RestTemplate;

/**
 * Leaves the template as it is: the spans are posted uncompressed.
 */
public class DefaultZipkinRestTemplateCustomizer implements ZipkinRestTemplateCustomizer {

    public DefaultZipkinRestTemplateCustomizer(ZipkinProperties zipkinProperties) {
    }

    @Override
    public void customize(RestTemplate restTemplate) {
    }
}
