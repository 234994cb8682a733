package cn.com.drabevia.asdk.http.client.support.refs;

import java.util.concurrent.TimeoutException;

/**
 * Borrow and return contract for pooled objects. param is passed on when the pool must create a
 * new object.
 */
public interface ReferencePool<T, V> {
	/**
	 * get {@code T} from pool.
	 * @param timeout 获取超时时间，若所有对象用尽，最大等待超时时间， ms
	 * @return the pooled object
	 * @throws TimeoutException if no object became available within the timeout
	 */
	T get(V param, long timeout) throws TimeoutException, OperationException;
	
	/**
	 * release an object to pool.
	 */
	void release(T obj);
	
	/**
	 * shutdown pool
	 * @param force whether force shutdown the pool no matter all of {@code T} have returned to pool
	 * @throws OperationException
	 */
	void shutdown(boolean force) throws OperationException;
}
