/*
 * Turns raw values looked up by key into typed settings. Each typed accessor calls the abstract
 * get, parses the result when it has text, and otherwise returns the caller's default, so
 * subclasses supply only the key lookup.
 */
package cn.com.drabevia.asdk.common.config;

import cn.com.drabevia.asdk.common.util.StringUtils;

public abstract class Getter {

	/**
	 * Callers here assign the result to String, so a stored non-String value fails with
	 * ClassCastException at the call site.
	 */
	protected abstract <T> T get(String key);


	public byte getByte(String key, byte def) {
		String value = get(key);
		return StringUtils.hasText(value) ? Byte.parseByte(value) : def;
	}

	public short getShort(String key, short def) {
		String value = get(key);
		return StringUtils.hasText(value) ? Short.parseShort(value) : def;
	}

	public int getInt(String key, int def) {
		String value = get(key);
		// A value with text that is not a number, such as "abc", throws NumberFormatException
		// instead of falling back to def.
		return StringUtils.hasText(value) ? Integer.parseInt(value) : def;
	}

	public long getLong(String key, long def) {
		String value = get(key);
		return StringUtils.hasText(value) ? Long.parseLong(value) : def;
	}

	public float getFloat(String key, float def) {
		String value = get(key);
		return StringUtils.hasText(value) ? Float.parseFloat(value) : def;
	}

	public double getDouble(String key, double def) {
		String value = get(key);
		return StringUtils.hasText(value) ? Double.parseDouble(value) : def;
	}

	public boolean getBoolean(String key, boolean def) {
		String value =  get(key);
		return StringUtils.hasText(value) ? Boolean.parseBoolean(value) : def;
	}

	public String[] splitWithComma(String key, String[] def) {
		// A missing or blank value comes back as null here, so def covers both cases.
		String source = get(key, null);
		// Commas and the whitespace around them are split away: "a , b,c" becomes [a, b, c].
		return source == null ? def : source.split("\\s*,\\s*");
	}

	public String get(String key, String def) {
		String value = get(key);
		return StringUtils.hasText(value) ? value : def;
	}

}
