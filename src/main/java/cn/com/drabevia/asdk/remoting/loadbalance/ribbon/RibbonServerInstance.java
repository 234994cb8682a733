/*
 * Adapts a Ribbon Server to the framework's ServerInstance. An instance is built either from a
 * URI, with a new InstanceServer that points back at this instance, or from an existing Server,
 * whose scheme, host and port become a provider URI. Equality and hash code depend only on the
 * Server id, so two instances with different service ids or URIs but the same server id compare
 * equal. disable marks the underlying Server as neither alive nor ready, and the round-robin
 * selection in EsbGatewayRoundRule skips such servers.
 */
package cn.com.drabevia.asdk.remoting.loadbalance.ribbon;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.core.remoting.loadbalance.ServerInstance;

import com.netflix.loadbalancer.Server;

public class RibbonServerInstance implements ServerInstance {

    private URI uri;
    private final Server server;
    private final String identify;

    public RibbonServerInstance(String serviceId, URI uri) {
        this.uri = uri;
        this.identify = serviceId;
        this.server = new InstanceServer(this);
    }

    public RibbonServerInstance(String serviceId, Server server) {
        this.uri = new URI("provider", server.getScheme(), server.getHost(), server.getPort());
        this.server = server;
        this.identify = serviceId;
    }

    @Override
    public URI uri() {
        return this.uri;
    }

    @Override
    public final String identify() {
        return identify;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get() {
        // Unchecked cast: the caller's T must be Server or a supertype of it, or a
        // ClassCastException appears where the result is assigned.
        return (T) server;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RibbonServerInstance)) {
            return false;
        }
        //只需要判断Server是否相同
        final RibbonServerInstance svc = (RibbonServerInstance) obj;
        return svc.server.getId().equals(server.getId());
    }

    @Override
    public final String getGlobalDesc() {
        return new StringBuilder(server.getScheme())
                .append("://")
                .append(identify)
                .append(":")
                .append(server.getZone())
                .append("@")
                .append(server.getHost())
                .append(":")
                .append(server.getPort())
                .toString();
    }

    @Override
    public int hashCode() {
        // 只需要Server的字段相同即可
        int hash = 7;
        hash = 31 * hash + (null == server.getId() ? 0 : server.getId().hashCode());
        return hash;
    }

    /**
     * 禁用server 的使用
     */
    @Override
    public void disable() {
        server.setAlive(false);
        server.setReadyToServe(false);
    }
}
