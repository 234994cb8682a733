package cn.com.drabevia.asdk.core.remoting.loadbalance;

/**
 * LoadBalancedRetryPolicyFactoryImplRebuilder或者LoadBalancedBackOffPolicyFactoryImplRebuilder 构成
 * @see cn.com.drabevia.asdk.core.remoting.loadbalance.impl.LoadBalanceProxyClass
 */
public interface LoadBalancedRetryPolicyFactoryRebuilder
		extends IRebuild<LoadBalancedRetryPolicyFactory> {
}
