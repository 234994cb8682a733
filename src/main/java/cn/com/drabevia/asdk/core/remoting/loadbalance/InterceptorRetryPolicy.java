package cn.com.drabevia.asdk.core.remoting.loadbalance;

import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.retry.RetryContext;
import cn.com.drabevia.asdk.retry.RetryPolicy;

/**
 * Retry policy of one load-balanced call: the first attempt goes to the instance the chooser picks,
 * later attempts go where the load-balanced retry policy allows.
 */
public class InterceptorRetryPolicy<T> implements RetryPolicy {
    private final Invocation request;
    private final LoadBalancedRetryPolicy policy;
    private final ServiceInstanceChooser<T> serviceInstanceChooser;
    private final String serviceId;
    private final IContext context;

    public InterceptorRetryPolicy(Invocation request, LoadBalancedRetryPolicy policy,
            ServiceInstanceChooser<T> serviceInstanceChooser, String serviceId, IContext context) {
        this.request = request;
        this.policy = policy;
        this.serviceInstanceChooser = serviceInstanceChooser;
        this.serviceId = serviceId;
        this.context = context;
    }

    /**
     * The first attempt is always allowed and its instance chosen here. Later attempts need the
     * policy to allow the same server or the next one.
     */
    @Override
    public boolean canRetry(RetryContext context) {
        LoadBalancedRetryContext lbContext = (LoadBalancedRetryContext) context;
        if (lbContext.getRetryCount() == 0 && lbContext.getServiceInstance() == null) {
            lbContext.setServiceInstance(serviceInstanceChooser.choose(serviceId));
            return true;
        }
        return policy.canRetrySameServer(lbContext) || policy.canRetryNextServer(lbContext);
    }

    @Override
    public RetryContext open(RetryContext parent) {
        return new LoadBalancedRetryContext(parent, request, context);
    }

    @Override
    public void close(RetryContext context) {
        policy.close((LoadBalancedRetryContext) context);
    }

    /**
     * The context counts the failure before the policy sees it, so the policy reads it as the last
     * throwable.
     */
    @Override
    public void registerThrowable(RetryContext context, Throwable throwable) {
        LoadBalancedRetryContext lbContext = (LoadBalancedRetryContext) context;
        lbContext.registerThrowable(throwable);
        policy.registerThrowable(lbContext, throwable);
    }
}
