/*
 * Load-balancing step for native calls: it writes the chosen server instance's URI into the
 * context as the target, then runs the given invoker with that same context.
 */
package cn.com.drabevia.asdk.remoting.natives;

import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.remoting.loadbalance.BalanceInvoker;

public class NativeBalanceInvoker<T> implements BalanceInvoker<T, NativeServerInstance> {
    @Override
    public Result invoke(Invoker<T, ? extends IContext> invoker, NativeServerInstance instance, Invocation invocation, IContext ctx) throws RemotingException {
        NativeContext context = (NativeContext) ctx;
        ((NativeContext)ctx).setTarget(instance.uri());
        return ((Invoker) invoker).invoke(invocation, context);
    }
}
