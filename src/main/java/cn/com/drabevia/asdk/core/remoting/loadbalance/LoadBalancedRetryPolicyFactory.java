/*
 * Builds a retry policy for each service, given a chooser that can pick instances and the call's
 * context.
 */
package cn.com.drabevia.asdk.core.remoting.loadbalance;

import cn.com.drabevia.asdk.core.remoting.IContext;

/**
 * ribbon负载均衡重试机制
 * @see cn.com.drabevia.asdk.core.remoting.loadbalance.impl.LoadBalancedRetryPolicyFactoryRebuilderImpl
 */
public interface LoadBalancedRetryPolicyFactory {
	/**
	 * 无重试场景
	 */
	static class NeverRetryFactory implements LoadBalancedRetryPolicyFactory {

		/**
		 * Refuses every retry: neither the same nor the next server may be tried, and no status
		 * code counts as retryable.
		 */
		private static class NerverRetryPolicy implements LoadBalancedRetryPolicy {

			@Override
			public boolean canRetrySameServer(LoadBalancedRetryContext context) {
				return false;
			}

			@Override
			public boolean canRetryNextServer(LoadBalancedRetryContext context) {
				return false;
			}

			/**
			 * Nothing to release or record, since a policy that never retries needs no state.
			 */
			@Override
			public void close(LoadBalancedRetryContext context) {

			}

			@Override
			public void registerThrowable(LoadBalancedRetryContext context, Throwable e) {

			}

			@Override
			public boolean retryableStatusCode(int statusCode) {
				return false;
			}
		}

		/**
		 * Ignores all arguments and returns a new stateless policy each call, so the first failure
		 * goes straight back to the caller.
		 */
		@Override
		public <T> LoadBalancedRetryPolicy create(String serviceId, ServiceInstanceChooser<T> serviceInstanceChooser,IContext context) {
			return new NerverRetryPolicy();
		}
	}

	/**
	 * 使用工厂模式创建RetryPolicy实例
	 * @param service
	 * @param serviceInstanceChooser
	 * @param request
	 * @return
	 */
	<T> LoadBalancedRetryPolicy create(String service, ServiceInstanceChooser<T> serviceInstanceChooser, IContext request);
}
