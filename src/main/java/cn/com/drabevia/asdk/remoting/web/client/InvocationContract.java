/*
 * Extends the Feign contract used for these clients with two additions. A method whose template
 * has no URL gets the default path "/{service}/{scenario}". A method carrying @Query has that
 * annotation's text appended to the template URL.
 */
package cn.com.drabevia.asdk.remoting.web.client;

import cn.com.drabevia.asdk.common.URI;
import org.springframework.util.StringUtils;
import cn.com.drabevia.asdk.http.client.feign.RestContract;

import feign.MethodMetadata;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

/**
 * feign注册器
 */
public class InvocationContract extends RestContract {

    private URI uri;



    InvocationContract(URI uri) {
        this.uri = uri;
    }

    @Override
    protected void additionalValidate(Class<?> targetType, Method method, MethodMetadata md) {
        // With the template URL empty, the inserted default path becomes the whole URL.
        if (StringUtils.isEmpty(md.template().url())) {
            md.template().insert(0,parseInvocationPath(targetType, method));
        }
        // Every annotation on the method is checked, but only @Query changes the template.
        Annotation[] annotations = method.getAnnotations();
        for (Annotation annotation : annotations) {
            processAnnotation(md, annotation, method);

        }
    }

    /**
     * 默认调用地址格式
     */
    private String parseInvocationPath(Class<?> targetType, Method method) {
        return "/{service}/{scenario}";
    }

    private void processAnnotation(MethodMetadata data, Annotation methodAnnotation, Method method) {
        Class<? extends Annotation> annotationType = methodAnnotation.annotationType();
        if (annotationType == Query.class) {
            String uri = data.template().url();
            // An empty URL is left untouched, so no query is appended to it.
            if (uri.isEmpty()) {
                return;
            }
            String query = Query.class.cast(methodAnnotation).value();
            // With no "?" yet, "x=1" on "/a/b" becomes "/a/b?x=1"; if the URL already has a "?",
            // the value is appended as written, so it must supply its own "&", for example "&x=1".
            int start = uri.indexOf('?');
            if (start == -1) {
                query = '?'+query;
            }
            data.template().append(query);
        }
    }
}
