package cn.com.drabevia.asdk.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 服务健康
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Health {

    /**
     * 场景
     */
    String scenario() default "__health__";

    /**
     * 版本号
     */
    String version() default "1.0.0";

}
