// Stand-in for the maker's ABus message-bus library, which cannot be had.
// BusException: the checked exception every bus operation throws.
package cn.com.drabevia.abus.core;

public class BusException extends Exception {

    private static final long serialVersionUID = 1L;

    public BusException(String message) {
        super(message);
    }

    public BusException(String message, Throwable cause) {
        super(message, cause);
    }

    public BusException(Throwable cause) {
        super(cause);
    }
}
