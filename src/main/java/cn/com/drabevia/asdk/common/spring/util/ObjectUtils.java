package cn.com.drabevia.asdk.common.spring.util;

/**
 * Spring's ObjectUtils plus {@link #isBaseType(Object)}.
 */
public abstract class ObjectUtils extends org.springframework.util.ObjectUtils {

	/**
	 * Whether the object is a String or a boxed primitive, i.e. a value whose toString() is its
	 * plain-text form.
	 */
	public static boolean isBaseType(Object obj) {
		return obj instanceof String || obj instanceof Boolean || obj instanceof Character
				|| obj instanceof Byte || obj instanceof Short || obj instanceof Integer
				|| obj instanceof Long || obj instanceof Float || obj instanceof Double;
	}

}
