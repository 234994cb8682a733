/*
 * Holds the current backoff policy factory and swaps it when configuration is rebuilt. rebuild
 * reads the backoff type parameter and ignores a missing or unrecognized value with a warning.
 * Otherwise, under the write lock, it replaces the factory with a fixed, uniform-random or
 * no-backoff factory built from the same parameters. get returns whatever factory was last
 * published. The field starts as the no-backoff factory, so callers get a usable value before any
 * rebuild.
 */
package cn.com.drabevia.asdk.remoting.protocol.invoker.loadbalancer;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.lifecycle.DefaultLifecycle;
import cn.com.drabevia.asdk.common.support.ParameterCompose;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.core.remoting.loadbalance.BackoffType;
import cn.com.drabevia.asdk.core.remoting.loadbalance.LoadBalancedBackOffPolicyFactory;
import cn.com.drabevia.asdk.core.remoting.loadbalance.LoadBalancedBackOffPolicyFactoryRebuilder;
import cn.com.drabevia.asdk.remoting.loadbalance.backoff.FixedBackOffPolicyFactory;
import cn.com.drabevia.asdk.remoting.loadbalance.backoff.UniformRandomBackOffPolicyFactory;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DefaultBackoffPolicyFactoryRebuilder extends DefaultLifecycle implements LoadBalancedBackOffPolicyFactoryRebuilder {
    private static final Logger logger = LoggerFactory.getLogger(DefaultBackoffPolicyFactoryRebuilder.class);
    private ReentrantReadWriteLock _lock_ = new ReentrantReadWriteLock();
    /**
     * Volatile so that a factory replaced inside rebuild is visible to threads calling get, which
     * reads it without taking the lock.
     */
    private volatile LoadBalancedBackOffPolicyFactory factory = new LoadBalancedBackOffPolicyFactory.NoBackOffPolicyFactory();

    @Override
    public void rebuild(ParameterCompose parameters) {
        String type = parameters.get(Constants.LOADBALANCE_RETRY_BACKOFF_KEY, null);
        if (StringUtils.isEmpty(type)) {
            if (logger.isWarnEnabled()) {
                logger.warn(String.format("backoff type %s miss.", Constants.LOADBALANCE_RETRY_BACKOFF_KEY.name()));
            }
            return;
        }
        // Returning early keeps the previous factory, so a bad value in a configuration update
        // does not reset backoff behaviour.
        BackoffType backoffType = BackoffType.valuesOf(type);
        if (backoffType == null) {
            if (logger.isWarnEnabled()) {
                logger.warn(String.format("backoff type [%s] is not supported.", type));
            }
            return;
        }
        _lock_.writeLock().lock();
        try {
            rebuild(backoffType, parameters);
        } finally {
            _lock_.writeLock().unlock();
        }
    }

    private void rebuild(BackoffType retryType, ParameterCompose parameters) {
        switch (retryType) {
            case FIXED:
                factory = new FixedBackOffPolicyFactory(parameters);
                break;
            case RANDOM:
                factory = new UniformRandomBackOffPolicyFactory(parameters);
                break;
            case NONE:
                factory = new LoadBalancedBackOffPolicyFactory.NoBackOffPolicyFactory();
                break;
            // A type with no case here returns before the refresh log and leaves the current
            // factory in place.
            default:
                return;
        }


        // Only parameters under the loadbalance. prefix are logged, not the whole parameter set.
        if (logger.isInfoEnabled()) {
            logger.info("Refresh backoff type to " + retryType + ", parameters:" +
                    parameters.filter("loadbalance."));
        }

    }

    @Override
    public LoadBalancedBackOffPolicyFactory get() {
        return factory;
    }
}
