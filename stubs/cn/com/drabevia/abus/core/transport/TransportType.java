// Stand-in for the maker's ABus message-bus library, which cannot be had.
// TransportType: one TCP connection per message, one kept-alive connection per peer, or in-JVM only.
package cn.com.drabevia.abus.core.transport;

public enum TransportType {
    SHORT_SOCKET, LONG_SOCKET, LOCAL
}
