/*
 * Creates sync and async Spring HTTP requests, each backed by an object borrowed from a pool that
 * is kept per scheme and authority. createRequest and createAsyncRequest take a Reference from
 * getFromPool and pass it to the subclass hooks. If a hook throws, the reference is closed so the
 * object goes back to the pool. Pools are created lazily under a read-write lock, from
 * newOpeartor, with a cap of max, monitoring on and a 300000 ms idle timeout. destroyInternal
 * force-shuts every pool under the write lock before finishing the lifecycle.
 */
package cn.com.drabevia.asdk.http.client.support;

import cn.com.drabevia.asdk.common.lifecycle.DefaultLifecycle;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.AsyncClientHttpRequest;
import org.springframework.http.client.AsyncClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpRequestFactory;
import cn.com.drabevia.asdk.http.client.support.refs.AbstractReferencePool.Reference;
import cn.com.drabevia.asdk.http.client.support.refs.DefaultReferencePool;
import cn.com.drabevia.asdk.http.client.support.refs.ObjectOperator;
import cn.com.drabevia.asdk.http.client.support.refs.OperationException;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Keeps one pool of T per scheme and authority. Each created request holds a pooled reference
 * until it is released.
 */
public abstract class PooledAsyncHttpRequestFactory<T> extends DefaultLifecycle implements ClientHttpRequestFactory,
		AsyncClientHttpRequestFactory {
	/**
	 * Default cap on objects per pool; max starts at this value.
	 */
	public static final int MAX_PER_ROUTER = 1000;
	/**
	 * Keyed by toKey strings; a HashMap, so every lookup and insert goes through _lock_.
	 */
	private Map<Object, DefaultReferencePool<T, URI>> poolMap = new HashMap<Object, DefaultReferencePool<T, URI>>(100);
	private int max = MAX_PER_ROUTER;
	private ReentrantReadWriteLock _lock_ = new ReentrantReadWriteLock();

	/**
	 * Scheme and authority form the key, so URIs that differ only in path or query share one pool.
	 */
	private static final Object toKey(URI uri) {
		return uri.getScheme() + "://" + uri.getRawAuthority();
	}

	@Override
	protected void destroyInternal() throws LifecycleException {
		// Keeps only the last shutdown failure, so every pool is still shut down before one
		// exception is raised; earlier failures are dropped.
		OperationException last = null;
		_lock_.writeLock().lock();
		try {
			for (DefaultReferencePool<T, URI> pool: poolMap.values()) {
				try {
					pool.shutdown(true);
				} catch (OperationException e) {
					last = e;
				}
			}
		} finally {
			_lock_.writeLock().unlock();
		}
		if (last != null) {
			throw new LifecycleException(last.getMessage(), last);
		}
		// Reached only when every pool shut down without error.
		super.destroyInternal();
	}

	@Override
	public final ClientHttpRequest createRequest(URI uri, HttpMethod httpMethod) throws IOException {
		// The reference is closed here only when the hook throws; otherwise the object would stay
		// marked in use and count against the pool's cap for good.
		Reference<T> obj = getFromPool(uri);
		try {
			return _createRequest(obj, uri, httpMethod);
		} catch (IOException ex) {
			obj.close();
			throw ex;
		} catch (RuntimeException ex) {
			obj.close();
			throw ex;
		} catch (Error e) {
			obj.close();
			throw e;
		}
	}

	/**
	 * Receives a reference that is already borrowed; the caller closes it only if this method
	 * throws.
	 */
	protected abstract ClientHttpRequest _createRequest(Reference<T> obj, URI uri, HttpMethod httpMethod)
			throws IOException;

	@Override
	public final AsyncClientHttpRequest createAsyncRequest(URI uri, HttpMethod httpMethod) throws IOException {
		Reference<T> obj = getFromPool(uri);
		try {
			return _createAsyncRequest(obj, uri, httpMethod);
		} catch (IOException ex) {
			obj.close();
			throw ex;
		} catch (RuntimeException ex) {
			obj.close();
			throw ex;
		} catch (Error e) {
			obj.close();
			throw e;
		}
	}

	protected abstract AsyncClientHttpRequest _createAsyncRequest(Reference<T> obj, URI uri, HttpMethod httpMethod)
			throws IOException;

	/**
	 * Called once per distinct key, when that key's pool is first created.
	 */
	protected abstract ObjectOperator<T, URI> newOpeartor();

	private Reference<T> getFromPool(URI uri) throws IOException {
		// Fast path: once a pool exists, lookups share the read lock.
		_lock_.readLock().lock();
		DefaultReferencePool<T, URI> pool = null;
		try {
			pool = poolMap.get(toKey(uri));
		} finally {
			_lock_.readLock().unlock();
		}

		if (pool == null) {
			_lock_.writeLock().lock();
			try {
				// Checked again under the write lock because another thread may have created the
				// pool between the two locks; without this check, a second pool would replace the
				// first.
				pool = poolMap.get(toKey(uri));
				if (pool == null) {
					// Monitor true with a timeout of 300000 ms is the pairing
					// AbstractReferencePool requires; its checker then destroys objects idle for
					// over five minutes.
					poolMap.put(toKey(uri),
							pool = new DefaultReferencePool<T, URI>(newOpeartor(), max, true, 300 * 1000));
				}
			} finally {
				_lock_.writeLock().unlock();
			}
		}

		try {
			long start = System.currentTimeMillis();
			// Waits up to 10000 ms when the pool is at its cap and nothing is free.
			Reference<T> ret = pool.get(uri, 10000);
			long offset = System.currentTimeMillis() - start;
			// Borrows taking over 900 ms are printed to standard output.
			if (offset > 900) {
				System.out.println("get offset:" + offset);
			}
			return ret;
		} catch (TimeoutException e) {
			throw new IOException(e);
		} catch (OperationException e) {
			throw new IOException(e);
		}
	}

}
