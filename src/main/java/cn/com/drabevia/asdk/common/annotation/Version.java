/*
 * Type- or method-level runtime annotation that holds a single version string.
 */
package cn.com.drabevia.asdk.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 版本注解，默认版本值为1.0.0
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
@Documented
public @interface Version {

    // Used when the annotation appears without an explicit version: 1.0.0.
    String version() default "1.0.0";

}
