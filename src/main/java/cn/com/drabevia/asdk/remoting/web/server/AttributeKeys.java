/*
 * Exchange attribute names for the shared invocation context and the request charset.
 */
package cn.com.drabevia.asdk.remoting.web.server;

public interface AttributeKeys {

	String CONTEXT = "invoker_context";
	String CHARSET = "charset";

}
