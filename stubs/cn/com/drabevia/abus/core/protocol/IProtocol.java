// Stand-in for the maker's ABus message-bus library, which cannot be had.
// IProtocol: turns a message body into bytes for the wire and back.
package cn.com.drabevia.abus.core.protocol;

public interface IProtocol {

    byte[] encode(Object body) throws Exception;

    Object decode(byte[] data) throws Exception;
}
