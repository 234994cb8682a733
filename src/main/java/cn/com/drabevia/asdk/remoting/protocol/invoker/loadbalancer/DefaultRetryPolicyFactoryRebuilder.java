/*
 * Holds the current retry policy factory and swaps it when configuration is rebuilt. The retry
 * type parameter selects a never-retry factory for both NEVER and FAILFAST, or a ribbon retry
 * factory built from the same parameters. A missing or unknown type logs a warning and leaves the
 * old factory in place. The field starts as never-retry, so get returns a usable factory before
 * any rebuild, and volatile publication lets get skip the lock.
 */
package cn.com.drabevia.asdk.remoting.protocol.invoker.loadbalancer;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.lifecycle.DefaultLifecycle;
import cn.com.drabevia.asdk.common.support.ParameterCompose;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.core.remoting.loadbalance.LoadBalancedRetryPolicyFactory;
import cn.com.drabevia.asdk.core.remoting.loadbalance.LoadBalancedRetryPolicyFactoryRebuilder;
import cn.com.drabevia.asdk.core.remoting.loadbalance.RetryType;
import cn.com.drabevia.asdk.remoting.protocol.invoker.loadbalancer.ribbon.RemotingRibbonLoadBalancedRetryPolicyFactory;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DefaultRetryPolicyFactoryRebuilder extends DefaultLifecycle implements LoadBalancedRetryPolicyFactoryRebuilder {
    private static final Logger logger = LoggerFactory.getLogger(DefaultRetryPolicyFactoryRebuilder.class);
    private ReentrantReadWriteLock _lock_ = new ReentrantReadWriteLock();
    private volatile LoadBalancedRetryPolicyFactory factory = new LoadBalancedRetryPolicyFactory.NeverRetryFactory();

    @Override
    public void rebuild(ParameterCompose parameters) {
        String type = parameters.get(Constants.LOADBALANCE_RETRY_TYPE_KEY, null);
        if (StringUtils.isEmpty(type)) {
            if (logger.isWarnEnabled()) {
                logger.warn(String.format("retry type %s miss.", Constants.LOADBALANCE_RETRY_TYPE_KEY.name()));
            }
            return;
        }
        // A null from valuesOf counts as unsupported; the configured string is logged and
        // otherwise ignored.
        RetryType retryType = RetryType.valuesOf(type);
        if (retryType == null) {
            if (logger.isWarnEnabled()) {
                logger.warn(String.format("retry type [%s] is not supported.", type));
            }
            return;
        }
        _lock_.writeLock().lock();
        try {
            rebuild(retryType, parameters);
        } finally {
            _lock_.writeLock().unlock();
        }
    }

    private void rebuild(RetryType retryType, ParameterCompose parameters) {
        switch (retryType) {
            case NEVER:
            // FAILFAST falls through to the same never-retry factory as NEVER, so the two behave
            // identically here.
            case FAILFAST:
                factory = new LoadBalancedRetryPolicyFactory.NeverRetryFactory();
                break;
            case RIBBON:
                factory = new RemotingRibbonLoadBalancedRetryPolicyFactory(parameters);
                break;
            // An unhandled type returns before the refresh log and keeps the current factory.
            default:
                return;
        }


        // Only parameters prefixed loadbalance. are written to the log.
        if (logger.isInfoEnabled()) {
            logger.info("Refresh retry policy to " + retryType + ", parameters:" +
                    parameters.filter("loadbalance."));
        }

    }

    @Override
    public LoadBalancedRetryPolicyFactory get() {
        return factory;
    }
}
