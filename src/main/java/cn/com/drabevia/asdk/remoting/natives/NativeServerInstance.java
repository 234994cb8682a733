/*
 * Server instance type for native load balancing, which adds nothing to RibbonServerInstance and
 * keeps its service id and URI.
 */
package cn.com.drabevia.asdk.remoting.natives;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.remoting.loadbalance.ribbon.RibbonServerInstance;

public class NativeServerInstance extends RibbonServerInstance {
    public NativeServerInstance(String serviceId, URI uri) {
        super(serviceId, uri);
    }
}
