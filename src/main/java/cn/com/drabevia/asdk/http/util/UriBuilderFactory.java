/*
 * Extends UriTemplateHandler with methods returning Spring UriBuilder instances, templated or
 * empty.
 */
package cn.com.drabevia.asdk.http.util;

import org.springframework.web.util.UriBuilder;

public interface UriBuilderFactory extends UriTemplateHandler {
	
	UriBuilder uriString(String uriTemplate);
	UriBuilder builder();

}
