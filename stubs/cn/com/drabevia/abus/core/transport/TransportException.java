// Stand-in for the maker's ABus message-bus library, which cannot be had.
// TransportException: a BusException raised when a connection cannot be made or is lost.
package cn.com.drabevia.abus.core.transport;

import cn.com.drabevia.abus.core.BusException;

public class TransportException extends BusException {

    private static final long serialVersionUID = 1L;

    public TransportException(String message) {
        super(message);
    }

    public TransportException(String message, Throwable cause) {
        super(message, cause);
    }

    public TransportException(Throwable cause) {
        super(cause);
    }
}
