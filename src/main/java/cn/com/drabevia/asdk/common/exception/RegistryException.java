package cn.com.drabevia.asdk.common.exception;

/**
 * 注册中心异常
 * 
 * Raised by registries and discoveries when registering, subscribing or resolving fails. The
 * error code is always {@link SDKErrorCode#SDK0000}.
 */
public class RegistryException extends SDKException {

	private static final long serialVersionUID = 2954630279153371280L;

	public RegistryException(String message) {
		super(message);
	}

	public RegistryException(String message, Throwable cause) {
		super(message, cause);
	}

	public RegistryException(Throwable cause) {
		super(cause);
	}
}
