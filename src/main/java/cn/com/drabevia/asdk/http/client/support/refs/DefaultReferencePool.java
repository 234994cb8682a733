/*
 * Passes the pool's create, retain, destroy and validate hooks to an ObjectOperator given at
 * construction, and rejects a null operator.
 */
package cn.com.drabevia.asdk.http.client.support.refs;

public class DefaultReferencePool<T, V> extends AbstractReferencePool<T, V> {
	private final ObjectOperator<T, V> operator;

	public DefaultReferencePool(ObjectOperator<T, V> operator, int max, boolean monitor, long timeout) {
		super(max, monitor, timeout);
		this.operator = operator;
		if (this.operator == null) {
			throw new IllegalArgumentException("ObjectOperator can not be null");
		}
	}

	/**
	 * false from retain makes the pool destroy the object instead of requeuing it.
	 */
	protected boolean _release(T obj) throws OperationException {
		return operator.retain(obj);
	}

	protected T _create(V param) throws OperationException {
		return operator.create(param);
	}
	
	protected void _destroy(T obj) {
		operator.destroy(obj);
	}
	
	protected boolean validate(T item) {
		return operator.validate(item);
	}

}
