// Stand-in for the maker's ABus message-bus library, which cannot be had.
// ITransportOptions: marker for the settings handed to ITransport.configOptions.
package cn.com.drabevia.abus.core.transport;

public interface ITransportOptions {
}
