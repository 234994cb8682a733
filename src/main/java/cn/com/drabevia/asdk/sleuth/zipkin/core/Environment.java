/*
 * Read-only contract for looking up properties as strings or converted types, resolving
 * placeholders in text, and querying active and default profiles. The required variants declare
 * IllegalStateException or IllegalArgumentException for their failure cases.
 */
package cn.com.drabevia.asdk.sleuth.zipkin.core;

public interface Environment {

	boolean containsProperty(String key);
	
	String getProperty(String key);
	
	String getProperty(String key, String defaultValue);
	
	<T> T getProperty(String key, Class<T> targetType);
	
	<T> T getProperty(String key, Class<T> targetType, T defaultValue);
	
	String getRequiredProperty(String arg0) throws IllegalStateException;
	
	<T> T getRequiredProperty(String arg0, Class<T> arg1) throws IllegalStateException;
	
	String resolvePlaceholders(String arg0);
	
	String resolveRequiredPlaceholders(String arg0) throws IllegalArgumentException;
	
	String[] getActiveProfiles();
	
	String[] getDefaultProfiles();
	
	boolean acceptsProfiles(String ... arg0);
}
