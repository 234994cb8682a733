/*
 * Decides from a failed call's exception whether a server instance should be marked disabled. The
 * exception is first unwrapped from reflection and generic remoting wrappers, then narrowed to the
 * first IOException in its cause chain. Only a throwable whose type is, or extends, a class in
 * catchable is considered. It disables the instance when the message reports a refused connection,
 * or when any cause matches a class in exhausted.
 */
package cn.com.drabevia.asdk.remoting.loadbalance;

import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.common.exception.SDKErrorCode;
import cn.com.drabevia.asdk.core.remoting.loadbalance.ServerInstance;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.HashSet;
import java.util.Set;

public class InstanceAliveChecker {
	private static final Logger logger = LoggerFactory.getLogger(InstanceAliveChecker.class);
	/**
	 * Both sets are public and shared, so other code can widen what counts; exhausted starts empty
	 * here.
	 */
	public static final Set<Class<?>> exhausted = new HashSet<Class<?>>();
	public static final Set<Class<?>> catchable = new HashSet<Class<?>>();
	static {
		catchable.add(IOException.class);
	}

	public final static void disableIfNecessary(ServerInstance instance, Throwable throwable){
		// Example: an InvocationTargetException around a RemotingException with code SDK0000
		// around a ConnectException "Connection refused" unwraps to the ConnectException, which
		// extends IOException and contains "refused", so the instance is disabled.
		if(throwable != null && instance != null && (throwable = reCatch(throwable)) != null) {
			// A protocol's own exception may carry the connection failure further down its cause chain.
			for (Throwable cause = throwable; cause != null; cause = cause.getCause()) {
				if (cause instanceof IOException) {
					throwable = cause;
					break;
				}
			}
			boolean shouldTry = false;
			if(catchable.contains(throwable.getClass())) {
				shouldTry = true;
			}else {
				for(Class<?> cls : catchable) {
					if(cls.isAssignableFrom(throwable.getClass())) {
						shouldTry = true;
						break;
					}
				}
			}
			if(shouldTry) {
				boolean disable = tryDisable(throwable.getMessage()) || exhaustedOnly(throwable);
				if(disable) {
					if(logger.isInfoEnabled()) {
						logger.info("disable an instance:"+instance.uri().toProtocolKey()+"("+Integer.toHexString(instance.hashCode())+"), reason:"+throwable.getMessage());
					}
					instance.disable();
				}
			}
		}
	}
	
	private static boolean exhaustedOnly(Throwable throwable) {
		if(throwable == null)
			return false;
		do {
			for(Class<?> cls : exhausted) {
				if(cls.isAssignableFrom(throwable.getClass())) {
					return true;
				}
			}
		}while((throwable = throwable.getCause()) != null);
		return false;
	}

	private static boolean tryDisable(String message) {
		// The match is case-sensitive and also accepts the Chinese connection-refused text.
		if(message != null && (message.contains("refused") || message.contains("拒绝连接")))
			return true;
		return false;
	}
	
	private static Throwable reCatch(Throwable throwable) {
		if(throwable == null)
			return null;
		Throwable ret = throwable;
		while(isWrapperException(ret)) {
			ret = ret.getCause();
		}
		// If unwrapping runs out of causes, the original throwable is kept, so a non-null input
		// never yields null.
		return ret == null ? throwable : ret;
	}
	
	private static boolean isWrapperException(Throwable e) {
		if(e == null) {
			return false;
		}
		// These are exact class checks, so subclasses of these wrappers are not unwrapped.
		if(e.getClass() == UndeclaredThrowableException.class)
			return true;
		if(e.getClass() == InvocationTargetException.class)
			return true;
		if(e.getClass() == RemotingException.class && ((RemotingException)e).getErrorCode() == SDKErrorCode.SDK0000)
			return true;
		return false;
	}
}
