/*
 * Orders Comparable objects by delegating to their own compareTo, with a shared stateless instance
 * for reuse.
 */
package cn.com.drabevia.asdk.common.spring.util.comparator;

import java.util.Comparator;

/**
 * A Comparator for {@link Comparable} objects.
 * <p>直接调用对象的compareTo进行比较，用于Comparable对象排序.
 *
 */
public class ComparableComparator<T extends Comparable<T>> implements Comparator<T> {

	/**
	 * The raw type lets this one instance serve any element type.
	 */
	public static final ComparableComparator INSTANCE = new ComparableComparator<>();

	@Override
	public int compare(T o1, T o2) {
		return o1.compareTo(o2);
	}

}
