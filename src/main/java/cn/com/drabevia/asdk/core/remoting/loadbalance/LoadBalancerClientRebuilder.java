package cn.com.drabevia.asdk.core.remoting.loadbalance;

import cn.com.drabevia.asdk.core.remoting.Result;

/**
 *  LoadBalanceClientImplRebuilder 重新构建
 * @see cn.com.drabevia.asdk.core.remoting.loadbalance.impl.LoadBalanceProxyClass
 */
public interface LoadBalancerClientRebuilder<X extends ServerInstance>
        extends IRebuild<LoadBalanceClient<Result, X>> {
}
