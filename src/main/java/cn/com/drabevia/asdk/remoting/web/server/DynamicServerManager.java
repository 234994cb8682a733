/*
 * Keeps one weakly held server per port and counts its starts and stops, so callers on the same
 * port share one Netty server. create returns the live server, or builds a ReferenceServer under a
 * lock. A daemon thread drains the reference queue of collected servers. A ReferenceServer stops
 * and removes its port entry only when its count falls back to zero.
 */
package cn.com.drabevia.asdk.remoting.web.server;

import cn.com.drabevia.asdk.common.ShutDownHook;
import cn.com.drabevia.asdk.http.server.web.mapping.DynamicUrlHandlerMapping;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import io.netty.handler.ssl.SslContext;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.ref.ReferenceQueue;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Server management is mainly to monitor the server object, when the server
 * object is garbage collected, call the {@link DynamicServer#destroy()} method
 * close service to avoid wasting service resources.
 */
public final class DynamicServerManager {

	private final static Logger logger = LoggerFactory.getLogger(DynamicServerManager.class);
	/**
	 * Keyed by port only, so two addresses with different hosts but the same port get the same
	 * server.
	 */
	private final static ConcurrentMap<Integer, WeakReference<DynamicServer>> servers = new ConcurrentHashMap<>();
	private final static ReferenceQueue<DynamicServer> sQueue = new ReferenceQueue<>();
	/**
	 * Blocks on the queue without end; interrupts and IO errors are swallowed so the loop keeps
	 * running.
	 */
	private static Thread referenceChecker = new Thread(new Runnable() {
		@Override
		public void run() {
			while (true) {
				try {
					Reference<? extends DynamicServer> reference = sQueue.remove();
					// A weak reference is cleared before it is queued, so its map entry is dropped
					// here; get() then finds no server left to destroy.
					servers.values().remove(reference);
					DynamicServer server = reference.get();
					if (server != null) {
						server.destroy();
					}
				} catch (InterruptedException | IOException e) {
					// ignore
				}
			}
		}
	}, "ReferenceChecker");

	static {
		ShutDownHook.addShutDown(DynamicServerManager.class);
		referenceChecker.setDaemon(true);
		referenceChecker.start();
	}

	private DynamicServerManager() {
	}

	public static DynamicServer create(URI address, Map<String, Object> params, SslContext sslContext)
			throws IOException {
		// Lock-free fast path. The lookup is repeated under the lock because another thread may
		// have created the server in between.
		WeakReference<DynamicServer> reference = servers.get(address.getPort());
		DynamicServer server = reference == null ? null : reference.get();
		if (server != null) {
			return server;
		}

		synchronized (servers) {
			Integer port = address.getPort();
			reference = servers.get(address.getPort());
			server = reference == null ? null : reference.get();
			if (server != null) {
				return server;
			}

			server = new ReferenceServer(address, params, new DynamicUrlHandlerMapping());
			if (sslContext != null) {
				server.setSslContext(sslContext);
			}
			// Registered with sQueue so the checker thread is told when this server is collected.
			servers.put(port, new WeakReference<DynamicServer>(server, sQueue));
		}
		return server;
	}

	public final static void destroy() {
		// Calls destroy once per live server, which lowers its count by one; the real server stops
		// only if that brings the count to zero.
		for (WeakReference<DynamicServer> reference : servers.values()) {
			try {

				DynamicServer server = reference.get();
				if (server != null) {
					server.destroy();
				}

			} catch (IOException e) {
				logger.error("Destroying WebServer[%s] caused  an exception", e);
			}
		}

	}

	private static class ReferenceServer extends DynamicServer {

		/**
		 * Counts start calls: going from 0 to 1 starts the server, and each destroy undoes one.
		 * For example, two starts then one destroy leave it running at 1.
		 */
		private final AtomicInteger reference = new AtomicInteger();
		private final Integer port;

		public ReferenceServer(URI uri, Map<String, Object> paraments, DynamicUrlHandlerMapping handlerMapping) {
			super(uri, paraments, handlerMapping);
			this.port = uri.getPort();
		}

		@Override
		public void start() throws IOException {
			if (reference.getAndIncrement() == 0) {
				super.start();
			}
		}

		@Override
		public void destroy() throws IOException {
			if (reference.decrementAndGet() == 0) {
				super.destroy();
				servers.remove(port);
			}
		}

	}

}
