package cn.com.drabevia.asdk.common.annotation;

import cn.com.drabevia.asdk.common.Constants;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * 序列化参数注解，一般添加到 getter 方法上，可以配置序列化 key 的名字，或者排除在外
 * </p>
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Parameter {

    /**
     * 序列化时对应的 key，例如：
     * 
     * <pre>
     *   public class Foo {
     *      private URL url;
     *      
     *      &#64;Parameter(key=&quot;url&quot;)
     *      public URL getUrl() {...}
     *      ...
     * </pre>
     */
    Constants.PARAMETERS key() default Constants.PARAMETERS.NONE;

    /**
     * <pre>
     *    public class Foo {
     *      &#64;Parameter(excluded=true)
     *      public String getName() {...}
     * 
     * </pre>
     */
    boolean excluded() default false;

    /**
     * 默认值
     */
    String def() default "";
}
