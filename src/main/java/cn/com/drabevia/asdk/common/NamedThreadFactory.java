package cn.com.drabevia.asdk.common;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ThreadFactory whose threads are named after a prefix plus a per-factory counter starting at 1,
 * e.g. "Executor-Scheduled-1". A prefix that already ends with '-' or '_' is used as is
 * ("dispatcherHandler_1").
 */
public class NamedThreadFactory implements ThreadFactory {

	private final AtomicInteger threadNumber = new AtomicInteger(1);

	private final String prefix;

	private final boolean daemon;

	/**
	 * Non-daemon threads.
	 */
	public NamedThreadFactory(String prefix) {
		this(prefix, false);
	}

	public NamedThreadFactory(String prefix, boolean daemon) {
		String p = prefix == null || prefix.isEmpty() ? "pool" : prefix;
		if (!p.endsWith("-") && !p.endsWith("_")) {
			p = p + "-";
		}
		this.prefix = p;
		this.daemon = daemon;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		Thread thread = new Thread(runnable, prefix + threadNumber.getAndIncrement());
		// Set explicitly, since a new thread otherwise inherits both from the creating thread.
		thread.setDaemon(daemon);
		if (thread.getPriority() != Thread.NORM_PRIORITY) {
			thread.setPriority(Thread.NORM_PRIORITY);
		}
		return thread;
	}
}
