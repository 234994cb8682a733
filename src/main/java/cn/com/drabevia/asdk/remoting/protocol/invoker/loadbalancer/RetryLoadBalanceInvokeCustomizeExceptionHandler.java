/*
 * Extension point, loaded as a singleton SPI, that lets a deployment claim certain invocation
 * failures and turn each into the RetryableException the retrying invoker throws.
 */
package cn.com.drabevia.asdk.remoting.protocol.invoker.loadbalancer;

import cn.com.drabevia.asdk.common.annotation.SPI;
import cn.com.drabevia.asdk.core.remoting.loadbalance.ServerInstance;

@SPI(value = "RetryLoadBalanceInvokeCustomizeExceptionHandler", singleton = true)
public interface RetryLoadBalanceInvokeCustomizeExceptionHandler {

    /**
     * 是否是自定义的重试异常
     */
    boolean shouldCustomizeHandle(Exception outerException);

    /**
     * 判断是否需要重试策略来处理调用异常
     *
     * @return RetryableException
     */
    RetryableException handleExceptionInRetryLoadBalanceInvokeProcession(Exception outerException, ServerInstance curServer);
}
