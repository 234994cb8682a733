/*
 * Provider-side plugin with the lowest possible order. When the URI enables it, the plugin moves
 * each call onto a thread pool and returns an AsyncResult at once; otherwise it calls the next
 * invoker directly. init() reads the pool settings from the invoker's URI and must run before
 * invoke(). A HandleTask runs the real call and later completes the AsyncResult by its id. Calls
 * go to a per-plugin ThreadPoolExecutor when one was built, or else to a static cached pool shared
 * by all instances.
 */
package cn.com.drabevia.asdk.remoting.plugin;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.NamedThreadFactory;
import cn.com.drabevia.asdk.common.ShutDownHook;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.annotation.Plugin;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.remoting.plugin.PluginWrapper;
import cn.com.drabevia.asdk.core.remoting.result.AsyncResult;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

@Plugin(order = Integer.MIN_VALUE, type = "provider")
public class ContainerPlugin<T> extends PluginWrapper<T, IContext> {

	private static final String prefix = "container";
	/**
	 * Daemon-threaded cached pool shared by every instance. It is shut down only by the static
	 * close(), which the static block registers with ShutDownHook.
	 */
	private static final ExecutorService SHARED_EXECUTOR = Executors.newCachedThreadPool(new NamedThreadFactory("SharedHandler", true));

	private ExecutorService executor;
	private boolean isExecutor;
	private URI uri;

	static {
		ShutDownHook.addShutDown(ContainerPlugin.class);
	}

	@Override
	public Result invoke(Invocation invocation, IContext ctx) throws RemotingException {
		// isExecutor is false until init() has run, and stays false when the executor parameter is
		// absent.
		if (!isExecutor) {
			return invoker.invoke(invocation, ctx);
		}
		// Example id: with counter at 7 and global sequence "abc", the id is "container-7-abc".
		// HandleTask completes the result through this id.
		AsyncResult result = new AsyncResult(prefix + "-" + counter.getAndIncrement() + "-" + invocation.getGlobalSequence(),
				configureTimeout(invocation, ctx));
		if (executor != null) {
			try {
				// When the pool and its queue are full, FullLoadHandler throws
				// RejectedExecutionException. It arrives here and is rethrown as
				// RemotingException, so the caller never receives a result for that call.
				executor.execute(new HandleTask(invocation, invoker, ctx, result));
			} catch (Exception e) {
				// 如果触发了拒绝策略 拒绝策略为全部抛
				// 异常，并不做任何处理
				throw new RemotingException(e);
			}
		} else {
			// Reached when the executor flag is on but the thread counts failed the check in
			// init(). Such calls run on the shared pool, which has no queue limit.
			SHARED_EXECUTOR.execute(new HandleTask(invocation, invoker, ctx, result));
		}
		return result;
	}

	/**
	 * Timeouts below 1000 ms count as unset and become 60000 ms.
	 */
	private long configureTimeout(Invocation invocation, IContext ctx) {
		long timeout = ctx.getTimeout();
		if (timeout < 1000) {
			long runTimeout = 60 * 1000L;
			timeout = runTimeout;
		}
		return timeout;
	}

	@Override
	protected void init() {
		uri = invoker.getURI();
		// With the flag on, the defaults are 50 core threads, 100 max threads, 60000 ms keep-alive
		// (in milliseconds) and a 100-slot bounded queue.
		boolean flag = uri.getParameter(Constants.P_EXECUTOR_KEY, false);
		if (flag) {
			int corePoolSize = uri.getParameter(Constants.P_MIXTHREAD_KEY, 50);
			int maximumPoolSize = uri.getParameter(Constants.P_MAXTHREAD_KEY, 100);
			long keepAliveTime = uri.getParameter(Constants.P_KEEPALIVETIME_KEY, 60 * 1000L);
			int capacity = uri.getParameter(Constants.P_CAPACITYTHREAD_KEY, 100);
			// 构造队列
			BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(capacity);
			// A negative core size or a zero max size leaves executor null, so calls fall back to
			// SHARED_EXECUTOR. ThreadPoolExecutor itself throws if max is less than core.
			if (corePoolSize >= 0 && maximumPoolSize > 0) {
				executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.MILLISECONDS, workQueue,
						new NamedThreadFactory("dispatcherHandler_", false), new FullLoadHandler());
				logger.info(String.format("独立线程池已开启。状态：[最小线程数：%s，最大线程数：%s，线程空闲时间：%s，队列容量：%s]。[%s]", corePoolSize,
						maximumPoolSize, keepAliveTime, capacity, uri));
			} else {
				logger.info(String.format("独立线程池未开启，使用共享线程池执行任务，可能导致效率问题。[%s]", uri));
			}
		}
		// Set last, so invoke() keeps taking the direct path until the configuration above is
		// finished.
		this.isExecutor = flag;
	}

	@Override
	public void destroy() {
		try {
			if (executor != null) {
				executor.shutdown();
			}
		} catch (Exception e) {
			logger.error("线程池关闭异常", e);
		}
		super.destroy();
	}

	/**
	 * Shuts down the shared pool for all instances at once; later fallback calls would then be
	 * rejected.
	 */
	public static void close() {
		SHARED_EXECUTOR.shutdown();
	}

	/**
	 * Static, so a single sequence numbers the ids of every ContainerPlugin instance.
	 */
	private static AtomicLong counter = new AtomicLong();
}
