package cn.com.drabevia.asdk.retry.backoff;

import cn.com.drabevia.asdk.retry.RetryContext;

/**
 * Pause between two attempts of a retried operation.
 */
public interface BackOffPolicy {

    /**
     * Called after a failed attempt when another attempt follows.
     */
    void backOff(RetryContext context);
}
