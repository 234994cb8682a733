package cn.com.drabevia.asdk.http.client.support.refs;

/**
 * A pool operation failed: the pool is shut down, or an object could not be created or released.
 */
public class OperationException extends Exception {
	private static final long serialVersionUID = 1L;

	public OperationException(String message) {
		super(message);
	}

	public OperationException(String message, Throwable cause) {
		super(message, cause);
	}
}
