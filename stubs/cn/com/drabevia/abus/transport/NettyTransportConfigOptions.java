// Stand-in for the maker's ABus message-bus library, which cannot be had.
// NettyTransportConfigOptions: IO thread count (0 = netty's default) and the heartbeat interval in
// seconds of long connections (0 or less = no heartbeat).
package cn.com.drabevia.abus.transport;

import cn.com.drabevia.abus.core.transport.ITransportOptions;

public class NettyTransportConfigOptions implements ITransportOptions {

    private int ioThreads = 0;
    private int heartBeatInterval = 5;

    public int getIoThreads() {
        return ioThreads;
    }

    public void setIoThreads(int ioThreads) {
        this.ioThreads = ioThreads;
    }

    public int getHeartBeatInterval() {
        return heartBeatInterval;
    }

    public void setHeartBeatInterval(int heartBeatInterval) {
        this.heartBeatInterval = heartBeatInterval;
    }
}
