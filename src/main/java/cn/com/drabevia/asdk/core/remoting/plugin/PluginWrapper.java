/*
 * Base decorator that forwards each Invoker call unchanged to the invoker given to setInvoker.
 * Subclasses override individual methods to add behaviour around the delegate. Because the wrapper
 * is itself an Invoker, wrappers can be stacked into a chain.
 */
package cn.com.drabevia.asdk.core.remoting.plugin;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.Protocol;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

public class PluginWrapper<T, V extends IContext> implements Plugin<T, V> {

    protected final Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Null until setInvoker runs; every delegating method dereferences it, so setInvoker must be
     * called before any of them.
     */
    protected Invoker<T, V> invoker;

    @Override
    public Class<T> getInterface() {
        return invoker.getInterface();
    }

    @Override
    public Class<T>[] getInterfaces() {
        return invoker.getInterfaces();
    }

    @Override
    public boolean isAvailable() {
        return invoker.isAvailable();
    }

    @Override
    public Result invoke(Invocation invocation, V ctx) throws RemotingException {
        return invoker.invoke(invocation, ctx);
    }

    @Override
    public void destroy() {
        invoker.destroy();
    }

    @Override
    public URI getURI() {
        return invoker.getURI();
    }

    @Override
    public IDataManager getDataManager() {
        return invoker.getDataManager();
    }

    @Override
    public final void setInvoker(Invoker<T, V> invoker) {
        // The method is final, so storing the delegate and running the init hook always happen
        // together, and init already sees the new invoker.
        this.invoker = invoker;
        init();
    }

    /**
     * Empty hook for subclasses, run after each setInvoker call once the delegate is stored.
     */
    protected void init() {

    }

    @Override
    public Protocol<V> protocol() {
        return invoker.protocol();
    }

    @Override
    public Object getTarget() {
        return invoker.getTarget();
    }

    @Override
    public void shutdownInput() {
        invoker.shutdownInput();
    }

    @Override
    public void shutdownOutput() {
        invoker.shutdownOutput();
    }

    @Override
    public boolean isInputShutdown() {
        return invoker.isInputShutdown();
    }

    @Override
    public boolean isOutputShutdown() {
        return invoker.isOutputShutdown();
    }
}
