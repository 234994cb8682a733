/*
 * Creates a backoff policy for each service name.
 */
package cn.com.drabevia.asdk.core.remoting.loadbalance;

import cn.com.drabevia.asdk.retry.backoff.BackOffPolicy;
import cn.com.drabevia.asdk.retry.backoff.NoBackOffPolicy;

/**
 *  ribbon走退机制
 * @see cn.com.drabevia.asdk.core.remoting.loadbalance.impl.LoadBalancedBackOffPolicyFactoryRebuilderImpl
 */
public interface LoadBalancedBackOffPolicyFactory {
    /**
     * 无走退机制保持接口完整
     */
    static class NoBackOffPolicyFactory implements LoadBalancedBackOffPolicyFactory {
        /**
         * Ignores the service name and returns a new NoBackOffPolicy on every call, so callers get
         * the same no-wait behaviour for every service.
         */
        @Override
        public BackOffPolicy createBackOffPolicy(String service) {
            return new NoBackOffPolicy();
        }
    }

    /**
     * 走退机制
     * @return
     */
    BackOffPolicy createBackOffPolicy(String service);
}
