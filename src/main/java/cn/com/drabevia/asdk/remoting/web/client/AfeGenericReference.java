/*
 * Adds one call that takes HTTP invoke metadata and returns a caller-typed result.
 */
package cn.com.drabevia.asdk.remoting.web.client;

import cn.com.drabevia.asdk.remoting.service.GenericReference;

public interface AfeGenericReference extends GenericReference {

    <T> T invoke(HttpInvokeMetadata httpInvokeMetadata);

}
