/*
 * Marks an interface type for extension lookup, with a default extension name and a singleton
 * flag, both kept at runtime.
 */
package cn.com.drabevia.asdk.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Service Provider Interface
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SPI {

	/**
	 * default extension name
	 */
	String value() default "";

	/**
	 * Off unless the annotation sets it to true.
	 */
	boolean singleton() default false;
}
