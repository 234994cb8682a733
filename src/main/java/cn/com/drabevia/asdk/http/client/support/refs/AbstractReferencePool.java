/*
 * Bounded pool that lends objects in Reference handles and takes them back on close. Every created
 * Item is tracked in all and counted in running, idle ones wait in queue, and each Item's using
 * flag, flipped by compare-and-set, decides which thread owns it. get polls the queue; failing
 * that, it creates an item while running is under max, or else waits on the queue. Reference.close
 * hands the item to _release, which asks the subclass whether to keep or destroy it. A shared
 * timer runs checker every 5 s to destroy stale items, and shutdown stops lending and destroys
 * items.
 */
package cn.com.drabevia.asdk.http.client.support.refs;

import cn.com.drabevia.asdk.common.NamedThreadFactory;
import cn.com.drabevia.asdk.common.util.ConcurrentHashSet;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractReferencePool<T, V> implements ReferencePool<AbstractReferencePool.Reference<T>, V> {
	private static final Logger logger = LoggerFactory.getLogger(AbstractReferencePool.class);
	private PoolStatus poolStatus;

	
	/**
	 * Used by checker: returning false destroys an item that is not yet idle too long, provided no
	 * thread holds it.
	 */
	protected boolean validate(T item) {
		return true;
	}
	
	private final int max;

	private BlockingQueue<Item<T>> queue;
	private ConcurrentHashSet<Item<T>> all;
	/**
	 * Created and not yet destroyed objects, including slots reserved by tryGetNewOne while
	 * _create runs.
	 */
	private AtomicInteger running = new AtomicInteger(0);
	private AtomicBoolean shutdown = new AtomicBoolean(false);
	/**
	 * One timer thread shared by every pool instance; each pool schedules its own checker on it.
	 */
	private static final ScheduledExecutorService timer = Executors
			.newSingleThreadScheduledExecutor(new NamedThreadFactory("HTTP_POOLED_TIMEOUT", true));
	private ScheduledFuture<?> future;
	/**
	 * Idle limit in ms, set only when a checker is scheduled.
	 */
	private long timeout;
	private Exception call = new Exception();

	public AbstractReferencePool(int max, boolean monitor, long timeout) {
		this.max = max;
		// A negative timeout disables the checker. Zero or more requires monitor, because checker
		// reads each item's RefStatus, which exists only when monitor is on.
		if (timeout >= 0) {
			if (!monitor) {
				throw new IllegalArgumentException("If timeout was >= 0, monitor must be setted to true");
			}
			// checker is a field initialized before this constructor body runs, so it is not null
			// here.
			future = timer.scheduleWithFixedDelay(checker, 5, 5, TimeUnit.SECONDS);
			this.timeout = timeout;
		}
		check();

		if (monitor) {
			poolStatus = new PoolStatus(max);
		}
		// Capacity is twice max, and at most max items exist, so putting an item back never fills
		// the queue.
		queue = new LinkedBlockingDeque<Item<T>>(max * 2);
		all = new ConcurrentHashSet<Item<T>>(max * 2);
	}

	private final Runnable checker = new Runnable() {
		private AtomicInteger count = new AtomicInteger(0);

		@Override
		public void run() {
			boolean hasTimeout = false;
			try {
				long now = System.currentTimeMillis();
				for (Item<T> item : new ArrayList<Item<T>>(all)) {
					long last = item.status.lastAccessTime();
					// An item is kept only if it was accessed within timeout ms and still
					// validates; with timeout 300000 and now at 1000000, an item last accessed at
					// 600000 gives 900000, which is not greater than now, so it is destroyed.
					if (last + timeout > now) {
						if (validate(item.obj)) {
							continue;
						}
					}
					
					// Claiming using first keeps checker from destroying an item another thread
					// holds. A destroyed idle item stays in queue with using true, so get's
					// compare-and-set skips it.
					if (item.using.compareAndSet(false, true)) {
						destroy(item);
					} else {
						// someone using it
						logger.warn("An object has been timeout, but still held by other thread!, status:" + item.status);
						hasTimeout = true;
					}
				}

			} catch (Throwable e) {
				logger.warn("Timeout checker failed.", e);
			} finally {
				// Reports every 60th run, about every 5 minutes at the 5 s delay.
				if (count.incrementAndGet() % 60 == 0) {
					statusReport(hasTimeout);
				}
			}
		}
	};

	protected void statusReport(boolean hasTimeout) {
		if (poolStatus != null) {
			if (hasTimeout && logger.isWarnEnabled()) {
				logger.warn("Status report(timeout):\n" + poolStatus);

			} else if (logger.isDebugEnabled()) {
				logger.debug("Status report:\n" + poolStatus);
			}
		}
	}

	public void fullInit(V param) {
		try {
			// Fills the pool to max by creating items and releasing them straight into the queue;
			// the loop ends when tryGetNewOne returns null or anything throws.
			while (running.get() < max) {
				Item<T> item = tryGetNewOne(param);
				// This ref balances the unRef done in _release, so the lent count is unchanged.
				if (item != null && poolStatus != null) {
					poolStatus.ref();
				}
				_release(item);
			}
		} catch (Throwable e) {
			logger.warn("Full initlized failed.", e);
		}
	}

	@Override
	public final Reference<T> get(V param, long timeout) throws TimeoutException, OperationException {
		status();
		
		long start = System.currentTimeMillis();
		Item<T> ret = queue.poll();
		// A queued item may already be claimed, for example destroyed by checker, so it is taken
		// only if its flag flips from free to in use.
		if (ret != null && !ret.using.compareAndSet(false, true)) {
			ret = null; // may be someone else using
		}

		if (ret == null) {
			ret = tryGetNewOne(param);
			if (ret == null) {
				do {
					try {
						// Measured from the original start, so failed claims don't extend the
						// total wait; timeout 10000 with 4000 ms spent leaves 6000, and a negative
						// remainder makes poll return at once.
						long remain = (start + timeout - System.currentTimeMillis());
						ret = queue.poll(remain, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
						throw new OperationException(e.getMessage(), e);
					}

					// A null poll means the deadline passed with no item coming back.
					if (ret == null) {
						throw new TimeoutException("Try to get object timeout with " + timeout + " ms");
					}
					if (ret.using.compareAndSet(false, true)) {
						break;
					} else {
						System.out.println("timeout" + ret);
					}
				} while (true);
			}
		}
		// Records the access time that checker compares against timeout; status is null when
		// monitoring is off.
		if (ret.status != null) {
			ret.status.access();
		}

		if (poolStatus != null) {
			poolStatus.ref();
		}
		// Each borrow gets a fresh handle with its own closed flag.
		return new Reference<T>(ret, this);
	}

	private void status() throws OperationException {
		if (shutdown.get()) {
			throw new OperationException("This pool has shutdown already!!!");
		}
		
	}

	@Override
	public final void release(Reference<T> obj) {
		if (obj == null) {
			return;
		}
		obj.close();
	}

	/**
	 * Only the thread that flips using from true to false returns the item, so a second release of
	 * the same item is ignored; failures inside are logged, not thrown.
	 */
	private void _release(Item<T> item) {
		if (item == null) {
			return;
		}
		if (item.using.compareAndSet(true, false)) {
			try {
				if (poolStatus != null) {
					poolStatus.unRef();
				}
				// true puts the item back in the queue; false destroys it.
				if (_release(item.obj)) {
					queue.put(item);
					if (logger.isDebugEnabled()) {
						logger.debug("Return item<" + item.obj + "> to pool." + this);
					}
				} else {
					destroy(item);
				}
			} catch (Throwable e) {
				logger.warn("Released object caused an exception", e);
			}
		}
	}

	@Override
	public final void shutdown(boolean force) throws OperationException {
		// The pool is marked shut down first, so get refuses, then the checker is stopped. Forced
		// shutdown destroys every created object, held or not. Otherwise it polls in 3 s steps
		// until every object is back.
		shutdown.set(true);
		if (future != null) {
			future.cancel(true);
		}
		
		if (force) {
			for (Item<T> item : all) {
				destroy(item);
			}
			return;
		}
		
		try {
			do {
				Item<T> item = queue.poll(3, TimeUnit.SECONDS);
				if (item != null) {
					if (item.using.compareAndSet(false, true)) {
						destroy(item);
					}
				} else {
					// An empty poll ends shutdown only once every item is destroyed; items still
					// held keep it waiting.
					if (all.isEmpty()) {
						break;
					}
				}
			} while (true);
		} catch (InterruptedException e) {
			// interrupted: stop waiting for outstanding objects
			Thread.currentThread().interrupt();
			throw new OperationException(e.getMessage(), e);
		}
	}

	public PoolStatus monitor() {
		return poolStatus;
	}

	protected final void destroy(Item<T> item) throws OperationException {
		if (item == null) {
			return;
		}
		// Removal from all guards against destroying twice; a second call throws instead of
		// decrementing running again.
		boolean success = this.all.remove(item);
		if (!success) {
			throw new OperationException("Unexpected item!!! already destroyed?");
		}
		if (poolStatus != null) {
			poolStatus.exclude(item.status);
		}
		running.decrementAndGet();
		_destroy(item.obj);
	}

	protected void _destroy(T obj) {
		
	}

	protected abstract boolean _release(T obj) throws OperationException;

	private Item<T> tryGetNewOne(V param) throws OperationException {
		// Reserves a slot before creating, so concurrent callers can't exceed max; with max 1000
		// and running 1000, the increment gives 1001, which is undone, and null is returned.
		boolean lastFlag = running.incrementAndGet() <= max;
		if (!lastFlag) {
			running.decrementAndGet();
			return null;
		}
		try {
			T obj = _create(param);
			Item<T> item = new Item<T>();
			if (poolStatus != null) {
				item.status = new RefStatus(obj.toString());
				poolStatus.include(item.status);
			}
			item.obj = obj;
			// A new item starts claimed by the caller that created it.
			item.using.compareAndSet(false, true);
			all.addIfAbsent(item);
			return item;
		} catch (OperationException e) {
			// Each failure path gives the reserved slot back before rethrowing.
			running.decrementAndGet();
			logger.warn("Create object caused an exception", e);
			throw e;
		} catch (RuntimeException e) {
			running.decrementAndGet();
			logger.warn("Create object caused an exception", e);
			throw e;
		} catch (Error e) {
			running.decrementAndGet();
			logger.warn("Create object caused an exception", e);
			throw e;
		}
	}

	protected abstract T _create(V param) throws OperationException;

	private void check() {
		if (max <= 0) {
			throw new IllegalArgumentException("Max objects must be >0");
		}
	}
	
    private static class Item<T> {
		RefStatus status;
		T obj;
		/**
		 * true while lent out or being created, and left true after destruction.
		 */
		volatile AtomicBoolean using = new AtomicBoolean(false);
	}

	public static class Reference<T> {
		private final Item<T> channel;
		private final AbstractReferencePool<T, ?> pool;
		/**
		 * Lets each handle release its item at most once.
		 */
		private volatile AtomicBoolean closed = new AtomicBoolean(false);

		private Reference(Item<T> channel, AbstractReferencePool<T, ?> pool) {
			this.channel = channel;
			this.pool = pool;
		}

		public void close() {
			if (closed.compareAndSet(false, true)) {
				pool._release(this.channel);
			}
		}

		public T channel() {
			return this.channel.obj;
		}
	}

}
