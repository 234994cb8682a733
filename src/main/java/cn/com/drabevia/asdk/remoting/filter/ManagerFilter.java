/*
 * Base for filters that act only when an IDataManager is supplied. The final invoke runs the
 * subclass's doInvoke only if the data manager is non-null, the invocation has no
 * "__healthcheck__" attachment and canHandle accepts it. Otherwise it calls the next invoker
 * directly.
 */
package cn.com.drabevia.asdk.remoting.filter;

import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.remoting.filter.Filter;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

/**
 *  提供 dataManager 的 Filter
 *
 */
public abstract class ManagerFilter implements Filter {

    /**
     * Named from getClass(), so each subclass logs under its own class name.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public final <T extends IContext> Result invoke(Invoker<?, T> invoker, Invocation invocation, T ctx, IDataManager dataManager) throws RemotingException {
        String health = invocation.getAttachment("__healthcheck__");
        if (dataManager != null &&
                health == null &&
                canHandle(invocation)) {
            return doInvoke(invoker, invocation, ctx, dataManager);
        }
        return invoker.invoke(invocation, ctx);
    }

    /**
     * The default accepts every invocation, and subclasses narrow it.
     */
    protected boolean canHandle(Invocation invocation) {
        return true;
    }

    /**
     * Receives a non-null data manager; the implementation decides whether and when to call the
     * invoker.
     */
    protected abstract <T extends IContext> Result doInvoke(Invoker<?, T> invoker, Invocation invocation, T ctx, IDataManager dataManager) throws RemotingException;

}
