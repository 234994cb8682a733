package cn.com.drabevia.asdk.retry;

/**
 * Wraps a failure that ends a retried operation.
 */
public class RetryException extends RuntimeException {
    private static final long serialVersionUID = 5215390520536151924L;

    public RetryException(String message, Throwable cause) {
        super(message, cause);
    }
}
