package cn.com.drabevia.asdk.core.remoting.loadbalance;

import cn.com.drabevia.asdk.core.remoting.Result;

/**
 * 负载均衡请求
 */
public interface RefLoadBalanceRequest<T extends ServerInstance> extends LoadBalanceRequest<T> {
	/**
	 * 获取负载均衡客户端
	 *
	 * @return
	 */
	LoadBalanceClient<Result, T> loadBalance();

}
