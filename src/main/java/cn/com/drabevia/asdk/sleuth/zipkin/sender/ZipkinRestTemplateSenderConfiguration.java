/*
 * Builds an HTTP Sender. A ZipkinRestTemplateWrapper is made from the properties, passed through
 * the customizer, and then handed to RestTemplateSender together with the base URL and encoder.
 */
package cn.com.drabevia.asdk.sleuth.zipkin.sender;

import cn.com.drabevia.asdk.http.client.rest.RestTemplate;
import cn.com.drabevia.asdk.sleuth.zipkin.ZipkinProperties;
import cn.com.drabevia.asdk.sleuth.zipkin.ZipkinRestTemplateCustomizer;

import zipkin2.codec.BytesEncoder;
import zipkin2.reporter.Sender;

public class ZipkinRestTemplateSenderConfiguration {

	public Sender restTemplateSender(ZipkinProperties zipkin, ZipkinRestTemplateCustomizer zipkinRestTemplateCustomizer) {
		RestTemplate restTemplate = new ZipkinRestTemplateWrapper(zipkin);
		zipkinRestTemplateCustomizer.customize(restTemplate);
		// The encoder from the properties is cast to BytesEncoder, so any other runtime type fails
		// here with ClassCastException.
		return new RestTemplateSender(restTemplate, zipkin.getBaseUrl(), (BytesEncoder) zipkin.getEncoder());
	}
}
