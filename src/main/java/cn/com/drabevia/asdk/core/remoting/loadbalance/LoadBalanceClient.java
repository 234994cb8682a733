package cn.com.drabevia.asdk.core.remoting.loadbalance;

import cn.com.drabevia.asdk.common.lifecycle.ILifecycle;
import cn.com.drabevia.asdk.core.remoting.loadbalance.stat.LoadBalanceStats;

import java.io.IOException;

/**
 * 可容错后端服务客户端
 *
 * @see cn.com.drabevia.asdk.core.remoting.loadbalance.impl.LoadBalanceClientImpl
 * @see cn.com.drabevia.asdk.core.remoting.spring.RestTemplate
 */
public interface LoadBalanceClient<T, X extends ServerInstance> extends ServiceInstanceChooser<X>, ILifecycle {
	/**
	 * 执行请求并关联所请求的实例 如果没有实例，则为空
	 * 
	 * @param serviceId
	 * @param request
	 * @return
	 * @throws IOException
	 */
	T execute(String serviceId, LoadBalanceRequest<X> request) throws IOException;

	/**
	 * 执行请求并关联所请求的实例 如果实例为空，则使用请求地址
	 */
	T execute(String serviceId, X serviceInstance, LoadBalanceRequest<X> request) throws IOException;

	/**
	 * 获取负载均衡指标
	 *
	 * @param serviceId
	 * @return
	 */
	LoadBalanceStats getLoadBalanceStats(String serviceId);
}
