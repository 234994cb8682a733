package cn.com.drabevia.asdk.remoting.service;

/**
 * Thrown by a generic service when it can't handle a call.
 */
public class GenericException extends Exception {

	private static final long serialVersionUID = -1876255457375298523L;

	public GenericException(String message) {
		super(message);
	}

	public GenericException(String message, Throwable cause) {
		super(message, cause);
	}

	public GenericException(Throwable cause) {
		super(cause);
	}
}
