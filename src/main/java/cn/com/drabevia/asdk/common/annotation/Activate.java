/*
 * Marks a type with a list of type strings and an order number; both are kept at runtime for
 * reflection, and order defaults to 0.
 */
package cn.com.drabevia.asdk.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Activate
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Activate {

	String[] type() default {};

	/**
	 * 排序
	 */
	int order() default 0;
}
