/*
 * Adapts a generic `InstancesFilter` to Ribbon's `ServerListFilter`. Each `InstanceServer` is
 * unwrapped to its `ServerInstance`, the filter runs on those, and each survivor is mapped back
 * through `get()`.
 */
package cn.com.drabevia.asdk.remoting.protocol.invoker.loadbalancer.ribbon;

import cn.com.drabevia.asdk.core.remoting.loadbalance.InstancesFilter;
import cn.com.drabevia.asdk.core.remoting.loadbalance.ServerInstance;
import cn.com.drabevia.asdk.remoting.loadbalance.ribbon.InstanceServer;

import com.netflix.loadbalancer.ServerListFilter;

import java.util.ArrayList;
import java.util.List;

public class RibbonServerListFilter implements ServerListFilter<InstanceServer> {

    private InstancesFilter<ServerInstance> filter;

    public RibbonServerListFilter(InstancesFilter<ServerInstance> filter) {
        this.filter = filter;
    }

    @Override
    public List<InstanceServer> getFilteredListOfServers(
            List<InstanceServer> servers) {
        if (filter == null) {
            // With no filter, the same list object is returned unchanged rather than a copy.
            return servers;
        }
        List<ServerInstance> ribbons = new ArrayList<>();
        List<InstanceServer> result=new ArrayList<>();
        for (InstanceServer instance : servers) {
            ribbons.add(instance.getInstance());
        }

        List<ServerInstance> filtedInstances = filter
                .getFilteredListOfServers(ribbons);

        for (ServerInstance server : filtedInstances) {
            // This requires `get()` to return an `InstanceServer`, otherwise a
            // `ClassCastException` ends the call. The result order follows the filter's output.
            result.add(((InstanceServer) server.get()));
        }
        return result;
    }
}
