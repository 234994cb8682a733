package cn.com.drabevia.asdk.core.remoting.loadbalance;

import cn.com.drabevia.asdk.core.remoting.Result;

/**
 *  LoadBalancerRequestFactory 创建的请求
 *
 * @param <V>
 * @see cn.com.drabevia.asdk.core.remoting.loadbalance.impl.LoadBalanceRequestFactoryImpl
 * @see cn.com.drabevia.asdk.core.remoting.loadbalance.LoadBalancerRequestFactory
 */
public interface LoadBalanceRequest<V> {
	/**
	 * Runs the call against the chosen instance; any exception goes to the caller.
	 */
	Result apply(V instance) throws Exception;
}
