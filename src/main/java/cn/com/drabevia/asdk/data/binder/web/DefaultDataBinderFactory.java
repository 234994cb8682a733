package cn.com.drabevia.asdk.data.binder.web;

import org.springframework.beans.SimpleTypeConverter;
import org.springframework.beans.TypeMismatchException;

/**
 * Converts with Spring's default property editors and conversions.
 */
public class DefaultDataBinderFactory implements WebDataBinderFactory {

  @Override
  public <T> T convertIfNecessary(Object value, Class<T> requiredType) {
    try {
      // A converter keeps state per conversion, so each call gets its own.
      return new SimpleTypeConverter().convertIfNecessary(value, requiredType);
    } catch (TypeMismatchException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

}
