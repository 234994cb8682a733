/*
 * Base invoker that dispatches a remote Invocation to a local proxy object. invoke passes the
 * invocation's scenario as the method name, along with its arguments, to the subclass's doInvoke,
 * then wraps the return value in a success Result carrying the invocation's global sequence. An
 * exception thrown by the target itself arrives as InvocationTargetException and becomes a failed
 * Result; anything else escapes as a RuntimeException. Subclasses also supply reflective metadata
 * such as method and property names.
 */
package cn.com.drabevia.asdk.remoting.proxy;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.MessageFactory;
import cn.com.drabevia.asdk.core.remoting.Result;

import java.lang.reflect.InvocationTargetException;

public abstract class AbstractProxyInvoker<T> implements Invoker<T, IContext> {

    protected final T proxy;

    protected final Class<T> type;

    protected URI uri;

    /**
     * Rejects a null proxy, a null type, and a proxy that is not an instance of type; uri is
     * stored without a check.
     */
    public AbstractProxyInvoker(T proxy, Class<T> type, URI uri) {
        if (proxy == null) {
            throw new IllegalArgumentException("proxy == null");
        }
        if (type == null) {
            throw new IllegalArgumentException("interface == null");
        }
        if (!type.isInstance(proxy)) {
            throw new IllegalArgumentException(proxy.getClass().getName() + " not implement interface " + type);
        }
        this.proxy = proxy;
        this.type = type;
        this.uri = uri;
    }

    public abstract String getClazzName();

    public abstract boolean hasProperty(String property);

    public abstract Class<?> getPropertyType(String property);

    public abstract String[] getMethodNames();

    public abstract String[] getPropertyNames();

    @Override
    public Class<T> getInterface() {
        return type;
    }

    @Override
    public Class<T>[] getInterfaces() {
        return new Class[]{type};
    }

    @Override
    public URI getURI() {
        return uri;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void destroy() {

    }

    @Override
    public Result invoke(Invocation invocation, IContext ctx) throws RuntimeException {
        try {
            // Parameter types are passed as null, so doInvoke must resolve the method from the
            // name and arguments alone.
            return MessageFactory.Helper.createSuccess(invocation.getGlobalSequence(),
                    doInvoke(proxy, invocation.getScenario(), null, invocation.getArguments()));
        } catch (InvocationTargetException e) {
            return MessageFactory.Helper.createFailed(invocation.getGlobalSequence(), e.getTargetException());
        } catch (Throwable e) {
            throw new RuntimeException("Failed to invoke remote proxy method " + invocation.getScenario() + " to " + getURI() + ", cause: " + e.getMessage(), e);
        }
    }

    abstract protected Object doInvoke(T proxy, String methodName, Class<?>[] parameterTypes, Object[] arguments) throws Throwable;

}
