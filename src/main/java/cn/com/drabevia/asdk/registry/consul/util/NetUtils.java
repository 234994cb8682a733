package cn.com.drabevia.asdk.registry.consul.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Address and port of the health check server that Consul probes.
 */
public final class NetUtils {

    private NetUtils() {
    }

    /**
     * The address the local host name resolves to (127.0.0.1 where the hosts file maps the name to
     * loopback), or the loopback address when the name does not resolve.
     */
    public static String getLocalHost() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    /**
     * A free TCP port; it is released before returning, so another process may take it in between.
     */
    public static int getAvailablePort() {
        return cn.com.drabevia.asdk.common.util.NetUtils.getRandomPort();
    }
}
