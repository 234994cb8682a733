// Stand-in for the maker's ABus message-bus library, which cannot be had.
// ITransport: how the bus moves messages (made by TransportFactory, configured with options).
package cn.com.drabevia.abus.core.transport;

public interface ITransport {

    void configOptions(ITransportOptions options);
}
