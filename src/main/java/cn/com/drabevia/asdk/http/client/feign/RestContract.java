/*
 * Parses interface methods with Feign's default annotations, then calls additionalValidate, a hook
 * that does nothing here and that subclasses override to add checks on the parsed metadata.
 */
package cn.com.drabevia.asdk.http.client.feign;

import feign.Contract;
import feign.MethodMetadata;

import java.lang.reflect.Method;

public class RestContract extends Contract.Default {
    @Override
    protected MethodMetadata parseAndValidateMetadata(Class<?> targetType, Method method) {
        MethodMetadata data = super.parseAndValidateMetadata(targetType, method);
        additionalValidate(targetType, method, data);
        return data;
    }

    protected void additionalValidate(Class<?> targetType, Method method,MethodMetadata data) {}
}
