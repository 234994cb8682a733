package cn.com.drabevia.asdk.common.future;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A Future with an Object result, completion listeners and string-keyed properties.
 */
public interface IFuture extends Future<Object> {
	/**
	 * 
	 * @return the result now if available. Otherwise null
	 */
	public Object getNow();
	/**
	 * 
	 * @return true if operation complete and no exception raise.
	 */
	public boolean isSuccess();
	/**
	 * 
	 * @return raised exception if operation is done, otherwise null
	 */
	public Throwable cause();
	
	public IFuture addListener(IFutureListener listener);
	public IFuture removeListener(IFutureListener listener);
	
	public IFuture await() throws InterruptedException;
	public IFuture awaitUninterruptibly();
	
	/**
	 * True only if the operation completed within the timeout.
	 */
	public boolean await(long timeout, TimeUnit unit) throws InterruptedException;
	public boolean awaitUninterruptibly(long timeout, TimeUnit unit);
	
	public Object getProperty(String key);
	public void addProperty(String key, Object value);
}
