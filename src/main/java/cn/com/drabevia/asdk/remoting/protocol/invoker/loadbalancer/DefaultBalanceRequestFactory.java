/*
 * Builds load-balance requests that defer the real remote call until the balancer has picked a
 * server. The returned request captures the invoker, invocation, context and balancer. When the
 * balancer applies the request to a chosen instance, it adds a trace entry to the context and
 * hands that exact instance to the BalanceInvoker.
 */
package cn.com.drabevia.asdk.remoting.protocol.invoker.loadbalancer;

import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.remoting.loadbalance.BalanceInvoker;
import cn.com.drabevia.asdk.core.remoting.loadbalance.LoadBalanceClient;
import cn.com.drabevia.asdk.core.remoting.loadbalance.LoadBalanceRequest;
import cn.com.drabevia.asdk.core.remoting.loadbalance.LoadBalancerRequestFactory;
import cn.com.drabevia.asdk.core.remoting.loadbalance.RefLoadBalanceRequest;
import cn.com.drabevia.asdk.core.remoting.loadbalance.ServerInstance;

/**
 * <p>
 * 请求构造函数
 * RPC并不知道，负债在请求前只能得到一个{@link ServerInstance}
 * 所以只有在负载后才能正常去处理，因此调用执行时使用{@link BalanceInvoker} 将真实的负载对象直接传递进去
 **/
public class DefaultBalanceRequestFactory<T, SERVER extends ServerInstance> implements LoadBalancerRequestFactory<T, SERVER> {
    @Override
    public LoadBalanceRequest<SERVER> createRequest(final BalanceInvoker<T, SERVER> balanceInvoker,
                                                    final Invoker<T, ? extends IContext> invoker,
                                                    final Invocation invocation,
                                                    final IContext ctx, final LoadBalanceClient<Result, SERVER> loadbalancer) {
        return new RefLoadBalanceRequest<SERVER>() {
            @Override
            public Result apply(SERVER instance) throws Exception {
                // document:负载均衡器是否都可以prepare 可能loadBalance 仅仅是层次调用
                ctx.addTrace("prepare ok");
                // The chosen instance is passed straight through, so the invoker targets the
                // server the balancer picked. Any exception from the invocation propagates to
                // whoever applied the request.
                return balanceInvoker.invoke(invoker, instance, invocation, ctx);
            }

            @Override
            public LoadBalanceClient<Result, SERVER> loadBalance() {
                // Returns the balancer given to createRequest; it is the same object for every
                // call on this request.
                return loadbalancer;
            }
        };
    }
}
