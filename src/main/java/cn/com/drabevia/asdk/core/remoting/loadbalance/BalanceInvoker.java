/*
 * Runs one request on an already chosen server X through the given invoker, passing the RPC
 * context along, and returns its Result or throws RemotingException.
 */
package cn.com.drabevia.asdk.core.remoting.loadbalance;

import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.Result;

public interface BalanceInvoker<T, X> {
    public Result invoke(Invoker<T, ? extends IContext> invoker, X server, Invocation request, IContext context)
            throws RemotingException;
}
