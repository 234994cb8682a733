/*
 * Receives the URI of a server instance that the native consumer removes.
 */
package cn.com.drabevia.asdk.remoting.natives;

import cn.com.drabevia.asdk.common.URI;

public interface InstanceCallback {
    void deactivate(URI hostPort);
}
