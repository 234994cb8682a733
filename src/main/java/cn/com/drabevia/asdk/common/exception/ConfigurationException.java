package cn.com.drabevia.asdk.common.exception;

/**
 * 配置中心异常
 * 
 * Raised by configuration centres when reading, writing or watching configuration fails. The
 * error code is always {@link SDKErrorCode#SDK0000}.
 */
public class ConfigurationException extends SDKException {

	private static final long serialVersionUID = -1766301623418264923L;

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(Throwable cause) {
		super(cause);
	}
}
