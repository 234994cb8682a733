package cn.com.drabevia.asdk.retry;

/**
 * Decides whether an operation may be attempted again.
 */
public interface RetryPolicy {

    boolean canRetry(RetryContext context);

    RetryContext open(RetryContext parent);

    void close(RetryContext context);

    void registerThrowable(RetryContext context, Throwable throwable);
}
