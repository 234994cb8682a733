package cn.com.drabevia.asdk.common.exception;

/**
 * 方法(场景)不存在异常
 * 
 * Checked SDK counterpart of {@link java.lang.NoSuchMethodException}, raised when a service
 * entry cannot be mapped to a method. Callers use the fully qualified name to avoid the clash.
 */
public class NoSuchMethodException extends SDKException {

	private static final long serialVersionUID = 5318066935467262185L;

	public NoSuchMethodException(String message) {
		super(message);
	}
}
