package cn.com.drabevia.asdk.core.remoting.loadbalance;

/**
 * 重试机制
 * @see cn.com.drabevia.asdk.core.remoting.loadbalance.impl.LoadBalancedRetryPolicyImpl
 */
public interface LoadBalancedRetryPolicy {
    /**
     * 重试请求给相同的服务实例
     *
     * @param context
     * @return
     */
    boolean canRetrySameServer(LoadBalancedRetryContext context);

    /**
     * 重试请求下一个服务实例
     *
     * @param context
     * @return
     */
    boolean canRetryNextServer(LoadBalancedRetryContext context);

    /**
     * 关闭连接
     *
     * @param context
     */
    void close(LoadBalancedRetryContext context);

    /**
     * 注册错误
     *
     * @param context
     * @param e
     */
    void registerThrowable(LoadBalancedRetryContext context, Throwable e);

    /**
     * 重试状态码
     *
     * @param statusCode
     * @return
     */
    boolean retryableStatusCode(int statusCode);

}
