/*
 * A checked exception raised by lifecycle transitions, with static wrap helpers that turn one or
 * many caught exceptions into a single LifecycleException and pass an existing one through as is.
 */
package cn.com.drabevia.asdk.common.lifecycle;

import java.util.List;

/**
 * <pre>
 * 描述：生命周期异常
 * 
 * 说明：在执行生命周期方法时的异常抛出。
 * </pre>
 */
public class LifecycleException extends Exception {

	/** serialVersionUID */
	private static final long serialVersionUID = 336413238732252352L;

	public LifecycleException() {
	}

	public LifecycleException(String message) {
		super(message);
	}

	public LifecycleException(Throwable throwable) {
		super(throwable);
	}

	public LifecycleException(String message, Throwable throwable) {
		super(message, throwable);
	}

    public static LifecycleException wrap(List<Exception> exceptions) {
        if (exceptions == null || exceptions.isEmpty()) {
            // Empty or null input gives null rather than an exception, so callers must check
            // before throwing the result.
            return null;
        }
        if (exceptions.size() == 1 && exceptions.get(0) instanceof LifecycleException) {
            return (LifecycleException) exceptions.get(0);
        }
        // Two failures with messages "a" and "b" give "a\nb\n". A null message adds "null\n", and
        // the originals are not attached as causes.
        StringBuilder message = new StringBuilder();
        for (Exception exception : exceptions) {
            message.append(exception.getMessage() + "\n");
        }
        return new LifecycleException(message.toString());
    }

    public static LifecycleException wrap(Exception exception) {
        if (exception == null) {
            return null;
        }
        if (exception instanceof LifecycleException) {
            return (LifecycleException) exception;
        }
        // Any other exception keeps its message and becomes the cause.
        return new LifecycleException(exception.getMessage(), exception);
    }
}
