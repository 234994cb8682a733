/*
 * Retry context for load-balanced calls. It adds the invocation being retried, the RPC context and
 * the server instance last used to the parent chain that RetryContextSupport keeps. The request
 * and server instance can be swapped between attempts, while the RPC context stays fixed for the
 * whole retry.
 */
package cn.com.drabevia.asdk.core.remoting.loadbalance;

import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.retry.RetryContext;
import cn.com.drabevia.asdk.retry.context.RetryContextSupport;

/**
 *  负载均衡重试机制上下文
 *
 * @see cn.com.drabevia.asdk.core.remoting.loadbalance.impl.LoadBalancedRetryPolicyFactoryImpl
 */
public class LoadBalancedRetryContext extends RetryContextSupport {
    /**
     * 传递上下文
     * @see cn.com.drabevia.asdk.core.remoting.Invocation
     * @see cn.com.drabevia.asdk.core.remoting.spring.ClientRequest
     */
    private Invocation request;

    /**
     * Untyped so any server instance type fits. It is null until setServiceInstance is called, so
     * readers must check for null.
     */
    private Object serviceInstance;
    /**
     * @see cn.com.drabevia.asdk.core.remoting.IContext
     */
    private IContext context;

    /**
     * The parent is handed to RetryContextSupport, which keeps it for nesting. The server instance
     * is not set here.
     */
    public LoadBalancedRetryContext(RetryContext parent, Invocation request, IContext context) {
        super(parent);
        this.request = request;
        this.context = context;
    }

    public Invocation getRequest() {
        return request;
    }

    public IContext getContext() {
        return context;
    }

    public void setRequest(Invocation request) {
        this.request = request;
    }

    public Object getServiceInstance() {
        return serviceInstance;
    }

    public void setServiceInstance(Object serviceInstance) {
        this.serviceInstance = serviceInstance;
    }
}
