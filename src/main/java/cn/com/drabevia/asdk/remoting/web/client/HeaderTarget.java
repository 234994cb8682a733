/*
 * Extends Feign's hard-coded target so that a fixed set of headers is added to every request
 * template before the parent builds the Request for the target URL.
 */
package cn.com.drabevia.asdk.remoting.web.client;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import feign.Request;
import feign.RequestTemplate;
import feign.Target;

import java.util.List;
import java.util.Map;

public class HeaderTarget<T> extends Target.HardCodedTarget<T> {

	private static final MultiValueMap<String, String> EMPTY_MAP = new LinkedMultiValueMap<String, String>();
	private final MultiValueMap<String, String> headers;

	public HeaderTarget(Class<T> type, String name, String url,
			MultiValueMap<String, String> headers) {
		super(type, name, url);
		// A null map is replaced by a shared empty map, so apply never has to check for null.
		if (headers == null) {
			headers = EMPTY_MAP;
		}
		this.headers = headers;
	}

	public HeaderTarget(Class<T> type, String url,
			MultiValueMap<String, String> headers) {
		// The URL also serves as the target name.
		this(type, url, url, headers);
	}

	@Override
	public Request apply(RequestTemplate input) {
	    for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
			// Every value listed for a key is passed in one call, and this happens before
			// super.apply so the headers are part of the Request it builds.
			input.header(entry.getKey(), entry.getValue());
		}

		return super.apply(input);
	}
	
}
