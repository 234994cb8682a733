/*
 * Static, process-wide map of ASDK values that every caller shares. Each typed getter fetches the
 * object by key and casts it, so callers must know the stored type.
 */
package cn.com.drabevia.asdk.common.configuration;

import java.io.Serializable;
import java.util.HashMap;

/**
 * <p>
 * 启动ASDK过程中所需要使用的list缓存 -- 任何传输方式通用 ，用于解耦，避免在启动过程中，上下文参数不共通 因此在调用 configuration 时，对外暴露全局变量，以便各个地方使用时检查同一参数
 * </p>
 */
public class SDKConfiguration implements Serializable {

	private static final long serialVersionUID = 489956690494903481L;

	/** 全局ASDK变量 */
	private static final HashMap<String, Object> globeVariable = new HashMap<String, Object>();
	
	public static String getString(String key) {
		return (String) getObject(key);
	}

	public static long getLong(String key) {
		// The unboxing cast needs a stored Long: a missing key throws NullPointerException, and a
		// stored Integer throws ClassCastException.
		return (long) getObject(key);
	}

	public static long getLong(String key, long defaultValue) {
		Object value = getObject(key);
		// Only a missing key falls back to defaultValue; a present value of another type still
		// fails the cast.
		return value == null ? defaultValue : (long) value;
	}
	
	public static int getInt(String key) {
		return (int) getObject(key);
	}

	public static int getInt(String key, int defaultValue) {
		Object value = getObject(key);
		// An absent key returns defaultValue, for example getInt("x", 3) gives 3; a stored Long
		// still throws ClassCastException.
		return value == null ? defaultValue : (int) value;
	}
	
	public static boolean getBoolean(String key) {
		return (boolean) getObject(key);
	}

	public static Object getObject(String key) {
		return globeVariable.get(key);
	}
}
