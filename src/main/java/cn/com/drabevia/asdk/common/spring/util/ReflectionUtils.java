package cn.com.drabevia.asdk.common.spring.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;

/**
 * Spring's ReflectionUtils plus {@link #unwrpException(UndeclaredThrowableException)}.
 */
public abstract class ReflectionUtils extends org.springframework.util.ReflectionUtils {

	/**
	 * Returns the throwable wrapped by the exception, looking through nested
	 * UndeclaredThrowableException and InvocationTargetException layers. A layer without a cause
	 * is returned as it is.
	 */
	public static Throwable unwrpException(UndeclaredThrowableException ex) {
		Throwable current = ex;
		while (current instanceof UndeclaredThrowableException || current instanceof InvocationTargetException) {
			Throwable cause = current.getCause();
			if (cause == null) {
				break;
			}
			current = cause;
		}
		return current;
	}

}
