package cn.com.drabevia.asdk.common.future;

import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Base {@link IFuture}. Subclasses complete it once through {@link #setSuccess(Object)} or
 * {@link #setFailure(Throwable)}; later attempts are ignored.
 * 
 * Waiting threads block on this object's monitor. Listeners run on the completing thread, in the
 * order they were added; a listener added after completion runs at once on the adding thread. A
 * listener that throws is logged and does not stop the others.
 */
public abstract class AbstractFuture implements IFuture, Serializable {

	private static final long serialVersionUID = 8183713413284749135L;

	private static final Logger logger = LoggerFactory.getLogger(AbstractFuture.class);

	private static final int PENDING = 0;
	private static final int SUCCESS = 1;
	private static final int FAILURE = 2;
	private static final int CANCELLED = 3;

	/** Written only under the monitor; volatile so the non-blocking getters see it at once. */
	private volatile int state = PENDING;
	private volatile Object result;
	private volatile Throwable cause;

	/** Listeners waiting for completion; null once they have been handed out. */
	private transient List<IFutureListener> listeners;

	private transient volatile Map<String, Object> properties;

	public AbstractFuture() {
	}

	/**
	 * Completes this future with a value (null allowed), wakes the waiters and notifies the
	 * listeners.
	 * 
	 * @return false if the future was already complete
	 */
	protected boolean setSuccess(Object value) {
		return complete(SUCCESS, value, null);
	}

	/**
	 * Completes this future with a failure, wakes the waiters and notifies the listeners.
	 * 
	 * @return false if the future was already complete
	 */
	protected boolean setFailure(Throwable throwable) {
		return complete(FAILURE, null, throwable);
	}

	private boolean complete(int newState, Object value, Throwable throwable) {
		List<IFutureListener> toNotify;
		synchronized (this) {
			if (state != PENDING) {
				return false;
			}
			this.result = value;
			this.cause = throwable;
			this.state = newState;
			toNotify = listeners;
			listeners = null;
			notifyAll();
		}
		if (toNotify != null) {
			for (IFutureListener listener : toNotify) {
				notifyListener(listener);
			}
		}
		return true;
	}

	private void notifyListener(IFutureListener listener) {
		try {
			listener.operationCompleted(this);
		} catch (Throwable t) {
			if (logger.isWarnEnabled()) {
				logger.warn("An exception was thrown by " + listener.getClass().getName() + ".operationCompleted()", t);
			}
		}
	}

	/**
	 * Fails a pending future with a {@link CancellationException}. There is no task to interrupt,
	 * so mayInterruptIfRunning is ignored.
	 */
	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		return complete(CANCELLED, null, new CancellationException());
	}

	@Override
	public boolean isCancelled() {
		return state == CANCELLED;
	}

	@Override
	public boolean isDone() {
		return state != PENDING;
	}

	@Override
	public boolean isSuccess() {
		return state == SUCCESS;
	}

	@Override
	public Throwable cause() {
		int s = state;
		return s == FAILURE || s == CANCELLED ? cause : null;
	}

	@Override
	public Object getNow() {
		return state == SUCCESS ? result : null;
	}

	@Override
	public Object get() throws InterruptedException, ExecutionException {
		await();
		return report();
	}

	/**
	 * @throws TimeoutException if the future is not complete within the timeout
	 */
	@Override
	public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		if (!await(timeout, unit)) {
			throw new TimeoutException("Future not completed within " + timeout + " " + unit);
		}
		return report();
	}

	private Object report() throws ExecutionException {
		int s = state;
		if (s == SUCCESS) {
			return result;
		}
		if (s == CANCELLED) {
			throw (CancellationException) cause;
		}
		throw new ExecutionException(cause);
	}

	@Override
	public IFuture addListener(IFutureListener listener) {
		if (listener == null) {
			throw new NullPointerException("listener");
		}
		synchronized (this) {
			if (state == PENDING) {
				if (listeners == null) {
					listeners = new ArrayList<IFutureListener>(2);
				}
				listeners.add(listener);
				return this;
			}
		}
		notifyListener(listener);
		return this;
	}

	@Override
	public IFuture removeListener(IFutureListener listener) {
		synchronized (this) {
			if (listeners != null) {
				listeners.remove(listener);
			}
		}
		return this;
	}

	@Override
	public IFuture await() throws InterruptedException {
		if (state != PENDING) {
			return this;
		}
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
		synchronized (this) {
			while (state == PENDING) {
				wait();
			}
		}
		return this;
	}

	@Override
	public IFuture awaitUninterruptibly() {
		boolean interrupted = false;
		synchronized (this) {
			while (state == PENDING) {
				try {
					wait();
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
		return this;
	}

	@Override
	public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
		return await0(unit.toNanos(timeout), true);
	}

	@Override
	public boolean awaitUninterruptibly(long timeout, TimeUnit unit) {
		try {
			return await0(unit.toNanos(timeout), false);
		} catch (InterruptedException e) {
			// cannot happen when not interruptible
			throw new InternalError(e);
		}
	}

	/**
	 * Waits up to timeoutNanos (saturated by TimeUnit, so Long.MAX_VALUE never overflows).
	 * 
	 * @return true if the future is complete on return
	 */
	private boolean await0(long timeoutNanos, boolean interruptible) throws InterruptedException {
		if (state != PENDING) {
			return true;
		}
		if (timeoutNanos <= 0) {
			return false;
		}
		if (interruptible && Thread.interrupted()) {
			throw new InterruptedException();
		}
		long start = System.nanoTime();
		long waitTime = timeoutNanos;
		boolean interrupted = false;
		try {
			synchronized (this) {
				while (state == PENDING && waitTime > 0) {
					try {
						wait(waitTime / 1000000, (int) (waitTime % 1000000));
					} catch (InterruptedException e) {
						if (interruptible) {
							throw e;
						}
						interrupted = true;
					}
					waitTime = timeoutNanos - (System.nanoTime() - start);
				}
				return state != PENDING;
			}
		} finally {
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}
	}

	@Override
	public Object getProperty(String key) {
		Map<String, Object> map = properties;
		return map == null ? null : map.get(key);
	}

	/**
	 * A null value removes the property.
	 */
	@Override
	public void addProperty(String key, Object value) {
		Map<String, Object> map = properties;
		if (map == null) {
			synchronized (this) {
				map = properties;
				if (map == null) {
					properties = map = new ConcurrentHashMap<String, Object>(4);
				}
			}
		}
		if (value == null) {
			map.remove(key);
		} else {
			map.put(key, value);
		}
	}
}
