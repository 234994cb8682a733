/*
 * Bundles the five parts a fault-tolerant remote call needs: retry policy factory, retry template,
 * load balancer client, backoff policy factory and request factory. They are exposed through
 * read-only getters. The nested Builder collects the parts through chained setters, and build
 * checks that none is null. It then copies them into a private immutable holder that callers only
 * see through this interface. The retry template and backoff factory have defaults, so a caller
 * must supply at least the load balancer, the retry policy factory and the request factory.
 */
package cn.com.drabevia.asdk.core.remoting.loadbalance;

import cn.com.drabevia.asdk.retry.support.ThreadLocalRetryTemplete;

/**
 * 后端可容错服务相关实现类装配容器
 * @param <T>
 *            请求类型
 * @param <SERVER>
 *            接口地址
 * @see cn.com.drabevia.asdk.core.remoting.loadbalance.impl.LoadBalanceAdapter
 */
public interface ILoadBalancerMeta<T, SERVER extends ServerInstance> {
	/**
	 * 获取重试策略工厂
	 * @return
	 */
	LoadBalancedRetryPolicyFactoryRebuilder getLbRetryPolicyFactory();

	/**
	 * 获取重试模版
	 * @return
	 */
	ThreadLocalRetryTemplete getRetryTemplate();

	/**
	 * 获取负载均衡客户端
	 * @return
	 */
	LoadBalancerClientRebuilder<SERVER> getLoadBalance();

	/**
	 * 获取走退机制工厂
	 * @return
	 */
	LoadBalancedBackOffPolicyFactoryRebuilder getBackOffPolicyFactory();

	/**
	 * 获取抽象请求方法 {@link cn.com.drabevia.asdk.core.remoting.loadbalance.impl.LoadBalancerRequestFactoryImpl}
	 * @return
	 */
	LoadBalancerRequestFactory<T, SERVER> getRequestFactory();

	/**
	 * 后端可容错服务相关实现类装配容器
	 */
	class Builder<T, SERVER extends ServerInstance> {
		/**
		 * 重试策略
		 * @see LoadBalancedRetryPolicyFactory
		 */
		private LoadBalancedRetryPolicyFactoryRebuilder lbRetryPolicyFactory;
		/**
		 * 重试模版
		 * @see ThreadLocalRetryTemplete
		 */
		private ThreadLocalRetryTemplete retryTemplate = new ThreadLocalRetryTemplete();
		/**
		 * 负载均衡
		 * @see LoadBalancerClientRebuilder
		 */
		private LoadBalancerClientRebuilder<SERVER> loadBalancer;
		/**
		 * 抽象请求方法
		 * @see LoadBalancerRequestFactory
		 */
		private LoadBalancerRequestFactory<T, SERVER> requestFactory;
		/**
		 * 走退机制
		 * @see LoadBalancedBackOffPolicyFactoryRebuilder
		 */
		private LoadBalancedBackOffPolicyFactoryRebuilder backOffPolicyFactory = new LoadBalancedBackOffPolicyFactoryRebuilder.NoBackOffPolicyFactory();

		/**
		 * Private so instances come only from builder(), which lets the type parameters be
		 * inferred at the call site.
		 */
		private Builder() {
		}

		/**
		 * Returns a fresh builder each call, so builders are never shared between configurations.
		 */
		public static <T, SERVER extends ServerInstance> Builder<T, SERVER> builder() {
			return new Builder<T, SERVER>();
		}

		/**
		 * Each setter overwrites its field and returns this for chaining, so call order does not
		 * matter. Passing null is accepted here and only rejected by build.
		 */
		public Builder<T, SERVER> retry(LoadBalancedRetryPolicyFactoryRebuilder retry) {
			this.lbRetryPolicyFactory = retry;
			return this;
		}

		public Builder<T, SERVER> loadbalancer(LoadBalancerClientRebuilder<SERVER> loadbalancer) {
			this.loadBalancer = loadbalancer;
			return this;
		}

		/**
		 * Replaces the default no-backoff factory. Passing null here makes build fail even though
		 * a default existed.
		 */
		public Builder<T, SERVER> backoff(LoadBalancedBackOffPolicyFactoryRebuilder backoff) {
			this.backOffPolicyFactory = backoff;
			return this;
		}

		/**
		 * Overrides the ThreadLocalRetryTemplete created with the builder. Setting null is caught
		 * by build.
		 */
		public Builder<T, SERVER> template(ThreadLocalRetryTemplete template) {
			this.retryTemplate = template;
			return this;
		}

		public Builder<T, SERVER> request(LoadBalancerRequestFactory<T, SERVER> request) {
			this.requestFactory = request;
			return this;
		}

		/**
		 * Checks the parts in a fixed order and throws IllegalArgumentException naming the first
		 * missing one. For example, a builder given only loadbalancer and request fails with
		 * "retryPolicyFactory can't be null", because the template and backoff defaults pass their
		 * checks.
		 */
		public LoadBalancerMeta<T, SERVER> build() {
			if (loadBalancer == null)
				throw new IllegalArgumentException("loadBalance can't be null");
			if (retryTemplate == null)
				throw new IllegalArgumentException("retryTemplate can't be null");
			if (lbRetryPolicyFactory == null)
				throw new IllegalArgumentException("retryPolicyFactory can't be null");
			if (backOffPolicyFactory == null)
				throw new IllegalArgumentException("backOffPolicyFactory can't be null");
			if (requestFactory == null)
				throw new IllegalArgumentException("requestFactory can't be null");
			// Each call creates a new holder that references the same part objects, so the builder
			// can be reused or changed afterwards without affecting holders already built.
			return new LoadBalancerMeta<T, SERVER>(lbRetryPolicyFactory, retryTemplate, loadBalancer,
					backOffPolicyFactory, requestFactory);
		}

		/**
		 * Fields are assigned once in the constructor and have no setters, so a built holder never
		 * changes which parts it refers to.
		 */
		private static class LoadBalancerMeta<T, SERVER extends ServerInstance> implements ILoadBalancerMeta<T, SERVER> {

			private LoadBalancedRetryPolicyFactoryRebuilder lbRetryPolicyFactory;

			private ThreadLocalRetryTemplete retryTemplate;

			private LoadBalancerClientRebuilder<SERVER> loadBalancer;

			private LoadBalancedBackOffPolicyFactoryRebuilder backOffPolicyFactory;

			private LoadBalancerRequestFactory<T, SERVER> requestFactory;

			private LoadBalancerMeta(LoadBalancedRetryPolicyFactoryRebuilder lbRetryPolicyFactory,
					ThreadLocalRetryTemplete retryTemplate, LoadBalancerClientRebuilder<SERVER> loadBalancer,
					LoadBalancedBackOffPolicyFactoryRebuilder backOffPolicyFactory,
					LoadBalancerRequestFactory<T, SERVER> request) {
				this.lbRetryPolicyFactory = lbRetryPolicyFactory;
				this.retryTemplate = retryTemplate;
				this.loadBalancer = loadBalancer;
				this.backOffPolicyFactory = backOffPolicyFactory;
				this.requestFactory = request;
			}

			@Override
			public LoadBalancedRetryPolicyFactoryRebuilder getLbRetryPolicyFactory() {
				return lbRetryPolicyFactory;
			}

			@Override
			public ThreadLocalRetryTemplete getRetryTemplate() {
				return retryTemplate;
			}

			@Override
			public LoadBalancerClientRebuilder<SERVER> getLoadBalance() {
				return loadBalancer;
			}

			@Override
			public LoadBalancedBackOffPolicyFactoryRebuilder getBackOffPolicyFactory() {
				return backOffPolicyFactory;
			}

			@Override
			public LoadBalancerRequestFactory<T, SERVER> getRequestFactory() {
				return requestFactory;
			}
		}
	}
}
