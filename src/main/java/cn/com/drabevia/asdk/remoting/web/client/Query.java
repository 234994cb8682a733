/*
 * Marks an interface method with a query string that InvocationContract appends to the request
 * template's URL.
 */
package cn.com.drabevia.asdk.remoting.web.client;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Query {
    /**
     * With the empty default and no "?" in the URL, only "?" is appended.
     */
    String value() default "";
}
