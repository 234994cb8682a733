// Stand-in for the maker's ABus message-bus library, which cannot be had.
// MessageType: the kinds of message a listener registers for; callers only use ALL.
package cn.com.drabevia.abus.core.message;

public enum MessageType {
    ALL
}
