package cn.com.drabevia.asdk.core.remoting.loadbalance;

import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.Result;

/**
 * ribbon负载均衡消息处理
 *
 * @param <T>
 * @param <SERVER>
 * @see cn.com.drabevia.asdk.core.remoting.loadbalance.impl.LoadBalancerRequestFactoryImpl
 */
public interface LoadBalancerRequestFactory<T, SERVER extends ServerInstance> {
    /**
     * 创建服务方法请求
     *
     * @param balanceInvoker 服务方法调用
     * @param invoker 代理调用服务方法
     * @param invocation 远程调用传递参数
     * @param context rpc上下文
     * @param client 负载均衡客户端
     * @return
     */
	LoadBalanceRequest<SERVER> createRequest(BalanceInvoker<T, SERVER> balanceInvoker, Invoker<T, ? extends IContext> invoker, Invocation invocation,
			IContext context,LoadBalanceClient<Result, SERVER> client);
}
