/*
 * Adapts a backoff policy factory to the IRebuild lifecycle contract.
 */
package cn.com.drabevia.asdk.core.remoting.loadbalance;

import cn.com.drabevia.asdk.common.lifecycle.DefaultLifecycle;
import cn.com.drabevia.asdk.common.support.ParameterCompose;

/**
 * LoadBalancedRetryPolicyFactoryImplRebuilder或者LoadBalancedBackOffPolicyFactoryImplRebuilder 构成
 *
 *  {@link cn.com.drabevia.asdk.core.remoting.loadbalance.impl.LoadBalanceProxyClass}
 */
public interface LoadBalancedBackOffPolicyFactoryRebuilder
        extends IRebuild<LoadBalancedBackOffPolicyFactory> {
    /**
     * Default backoff part in ILoadBalancerMeta.Builder. It holds one no-backoff factory created
     * along with the wrapper.
     */
    static class NoBackOffPolicyFactory extends DefaultLifecycle implements LoadBalancedBackOffPolicyFactoryRebuilder {

        private LoadBalancedBackOffPolicyFactory nobackoff = new LoadBalancedBackOffPolicyFactory.NoBackOffPolicyFactory();

        /**
         * Empty on purpose: the no-backoff factory has no options, so rebuilding changes nothing
         * and get keeps returning the same instance.
         */
        @Override
        public void rebuild(ParameterCompose opts) {

        }

        @Override
        public LoadBalancedBackOffPolicyFactory get() {
            return nobackoff;
        }
    }
}
