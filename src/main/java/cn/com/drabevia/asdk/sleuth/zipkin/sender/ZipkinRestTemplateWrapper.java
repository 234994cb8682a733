package cn.com.drabevia.asdk.sleuth.zipkin.sender;

import cn.com.drabevia.asdk.http.client.rest.RestTemplate;
import cn.com.drabevia.asdk.sleuth.zipkin.ZipkinProperties;

/**
 * A template of the reporter's own, so that posting spans is not itself traced or affected by the
 * calls' templates.
 */
class ZipkinRestTemplateWrapper extends RestTemplate {

	ZipkinRestTemplateWrapper(ZipkinProperties zipkin) {
	}
}
