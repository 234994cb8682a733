package cn.com.drabevia.asdk.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * NotNull Annotation
 * </p>
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NotNull {

    /**
     * 是否启用非空校验
     */
    boolean value() default true;

    /**
     * 提示消息
     */
    String msg();

}
