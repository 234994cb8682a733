package cn.com.drabevia.asdk.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 异步调用provider端注解
 */
@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ProviderAsync {

	/**
	 * 是否异步
	 */
	boolean async() default true;

	/** 异步超时时间 */
	long timeout() default -1;

	/** 异常处理规则类名 */
	String throwing() default "";

	/** 回退规则类名 */
	String fallback() default "";
}
