/*
 * Type-level runtime annotation that names a remote service and its version; the name defaults to
 * empty and the version to 1.0.0.
 */
package cn.com.drabevia.asdk.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface Service {
	
	/**
	 * 远程服务名称
	 */
	String service() default "";
	
	/**
	 * 服务版本号
	 */
    String version() default "1.0.0";
}
