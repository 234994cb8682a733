// Stand-in for the maker's ABus message-bus library, which cannot be had.
// TransportFactory: makes a new transport of the given type for one bus. localFirst: deliver in
// the JVM when the destination ip:port is bound by a bus of this JVM.
package cn.com.drabevia.abus.transport.common;

import cn.com.drabevia.abus.core.transport.ITransport;
import cn.com.drabevia.abus.core.transport.TransportType;
import cn.com.drabevia.abus.transport.NettyTransport;

public final class TransportFactory {

    private TransportFactory() {
    }

    public static ITransport getTransport(TransportType type, boolean localFirst) {
        return new NettyTransport(type == null ? TransportType.LONG_SOCKET : type, localFirst);
    }
}
