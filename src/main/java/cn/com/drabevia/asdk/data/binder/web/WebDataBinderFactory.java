package cn.com.drabevia.asdk.data.binder.web;

/**
 * Converts request values (path, query, header or body text) to the types of handler method
 * parameters.
 */
public interface WebDataBinderFactory {

  /**
   * Converts the value to the required type; a value of that type already is returned as is.
   *
   * @throws IllegalArgumentException when the value cannot be converted
   */
  <T> T convertIfNecessary(Object value, Class<T> requiredType);

}
