/*
 * Bundles a target object, a reflective Method and its argument values, all set once in the
 * constructor. IContext exposes it through meta and setMeta.
 */
package cn.com.drabevia.asdk.core.remoting;

import java.lang.reflect.Method;

public class InvokeMeta {

    private Object target;

    private Method method;

    private Object[] paramenters;

    public InvokeMeta(Object target, Method method, Object[] paramenters) {
        this.target = target;
        this.method = method;
        this.paramenters = paramenters;
    }

    public Object getTarget() {
        return target;
    }

    public Method getMethod() {
        return method;
    }

    public Object[] getParamenters() {
        return paramenters;
    }

}
