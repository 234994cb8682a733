package cn.com.drabevia.asdk.core.remoting.filter;

import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.Result;

/**
 * responsibility
 * Filter服务执行链 {@link cn.com.drabevia.asdk.core.remoting.filter.impl}
 * @see cn.com.drabevia.asdk.core.remoting.filter.impl.FilterAdapter
 * @see cn.com.drabevia.asdk.core.remoting.filter.impl.FilterChain
 *
 */
public interface Filter {

    /**
     *
     * @param <T>
     * @param invoker
     * @param invocation
     * @param context
     * @param manager
     *            容器管理器 {@link JvmDataManager}
     * @return
     * @throws RemotingException
     */
    <T extends IContext> Result invoke(Invoker<?, T> invoker, Invocation invocation, T context, IDataManager manager)
            throws RemotingException;
}
