/*
 * Builds load-balance contexts whose retry handler also consults `RetryableException`.
 * `initWithClientConfig` lets the base class build the context and then sets a `RetryableHandler`
 * on it. That handler refuses any retry that `RetryableException.isExhaustedOnly` reports.
 * Otherwise it allows a retry when either Ribbon's default rule or `RetryableException` accepts
 * it.
 */
package cn.com.drabevia.asdk.remoting.protocol.invoker.loadbalancer.ribbon;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.support.ParameterCompose;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.remoting.loadbalance.ribbon.RibbonLoadBalanceContext;
import cn.com.drabevia.asdk.remoting.loadbalance.ribbon.RibbonLoadBalancedRetryPolicyFactory;
import cn.com.drabevia.asdk.remoting.protocol.invoker.loadbalancer.RetryableException;

import com.netflix.client.DefaultLoadBalancerRetryHandler;
import com.netflix.client.config.IClientConfig;

/**
 * 为{@link RibbonLoadBalancedRetryPolicyFactory}支持{@link RetryableException} <br/>
 * {@link RibbonLoadBalancedRetryPolicyFactory#initWithClientConfig(IClientConfig, IContext)}
 */
public class RemotingRibbonLoadBalancedRetryPolicyFactory
        extends RibbonLoadBalancedRetryPolicyFactory {


    public RemotingRibbonLoadBalancedRetryPolicyFactory(
            ParameterCompose parameters) {
        super(parameters);
    }

    public RemotingRibbonLoadBalancedRetryPolicyFactory(URI uri) {
        super(uri);
    }

    @Override
    protected RibbonLoadBalanceContext initWithClientConfig(
            IClientConfig client, IContext request) {
        RibbonLoadBalanceContext context=super.initWithClientConfig(client, request);
        RetryableHandler handler=new RetryableHandler(client);
        // This is set after the base call, so the returned context carries this handler.
        context.setRetryHandler(handler);
        return context;
    }

    /**
     * 增强的负载均衡异常回调处理
     * <p/>
     * 在{@link #isRetriableException(Throwable, boolean)} 如果异常需立即终止<br/>
     * 需要忽略采用父类的判断结果,否则采用父类的判定,同时结合指定的异常判定是否可重试
     */
    private static class RetryableHandler extends
            DefaultLoadBalancerRetryHandler {

        public RetryableHandler(IClientConfig clientConfig) {
            super(clientConfig);
        }

        @Override
        public boolean isRetriableException(Throwable e, boolean sameServer) {
            // This check comes first, so it overrides both the default rule and the
            // `RetryableException` rules below.
            if (this.exhaustedOnly(e, sameServer)) {
                //需立即终止
                return false;
            }
            // Either check is enough: `RetryableException` can only widen what Ribbon's default
            // handler already retries.
            return super.isRetriableException(e, sameServer) || this
                    .retryable(e, sameServer);
        }

        private boolean exhaustedOnly(Throwable e, boolean sameServer) {
            return RetryableException.isExhaustedOnly(e, sameServer);
        }

        private boolean retryable(Throwable e, boolean sameServer) {
            // A retry on the same server asks `canSame`, and a move to another server asks
            // `canNext`.
            return sameServer ?
                    RetryableException.canSame(e) :
                    RetryableException.canNext(e);
        }
    }
}
