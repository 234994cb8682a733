// Stand-in for the maker's ABus message-bus library, which cannot be had.
// MessageFactory: makes new messages, each with a fresh unique message id.
package cn.com.drabevia.abus.core.message;

import java.util.UUID;

public final class MessageFactory {

    private MessageFactory() {
    }

    public static Message createBusinessMessage() {
        return new Message(UUID.randomUUID().toString().replace("-", ""));
    }
}
