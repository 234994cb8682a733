package cn.com.drabevia.asdk.common.exception;

/**
 * 远程调用异常
 * 
 * Raised along the invocation chain (filters, invokers, protocols). Without an explicit error
 * code the code is {@link SDKErrorCode#SDK0000}, which RetryableException treats as a plain
 * wrapper of its cause.
 */
public class RemotingException extends SDKException {

	private static final long serialVersionUID = -6420986545613367453L;

	public RemotingException(SDKErrorCode errorCode, String message) {
		super(errorCode, message);
	}

	public RemotingException(SDKErrorCode errorCode, String message, Throwable cause) {
		super(errorCode, message, cause);
	}

	public RemotingException(String message) {
		super(message);
	}

	public RemotingException(String message, Throwable cause) {
		super(message, cause);
	}

	public RemotingException(Throwable cause) {
		super(cause);
	}
}
