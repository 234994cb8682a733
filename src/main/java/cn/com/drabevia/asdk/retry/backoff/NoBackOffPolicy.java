package cn.com.drabevia.asdk.retry.backoff;

import cn.com.drabevia.asdk.retry.RetryContext;

/**
 * The next attempt starts at once.
 */
public class NoBackOffPolicy implements BackOffPolicy {

    @Override
    public void backOff(RetryContext context) {
    }
}
