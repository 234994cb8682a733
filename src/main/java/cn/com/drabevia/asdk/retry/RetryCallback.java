package cn.com.drabevia.asdk.retry;

/**
 * One attempt of an operation that the retry template may run again.
 */
public interface RetryCallback<T, E extends Throwable> {

    T doWithRetry(RetryContext context) throws E;
}
