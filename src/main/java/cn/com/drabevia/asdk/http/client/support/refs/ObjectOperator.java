/*
 * Callbacks a pool uses to create, keep, destroy and check objects.
 */
package cn.com.drabevia.asdk.http.client.support.refs;

public interface ObjectOperator<T, V> {
	T create(V pram) throws OperationException;

	boolean retain(T obj);

	void destroy(T obj);
	
	boolean validate(T obj);
}
