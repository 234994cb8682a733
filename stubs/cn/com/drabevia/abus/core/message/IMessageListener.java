// Stand-in for the maker's ABus message-bus library, which cannot be had.
// IMessageListener: receives the messages addressed to a registered device (onMessage) and the
// one-way messages this bus failed to deliver (onError, body = the Throwable).
package cn.com.drabevia.abus.core.message;

public interface IMessageListener {

    void onMessage(Message message);

    void onError(Message message);
}
