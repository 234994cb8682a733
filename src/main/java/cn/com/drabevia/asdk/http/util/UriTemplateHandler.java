package cn.com.drabevia.asdk.http.util;

import java.net.URI;
import java.util.Map;

/**
 * Expands a URI template either by variable name from a map or from an array of values.
 */
public interface UriTemplateHandler {
	/**
	 * Expand the given URI template with a Map of URI variables
	 *
	 * @param uriTemplate 模板
	 * @param uriVariables uriVariables
	 * @return the expanded URI
	 */
	URI expand(String uriTemplate, Map<String, ?> uriVariables);

	/**
	 * 解析模板
	 *
	 * @param uriTemplate 模板
	 * @param uriVariables uriVariables
	 * @return the expanded URI
	 */
	URI expand(String uriTemplate, Object... uriVariables);

}
