package cn.com.drabevia.asdk.retry;

/**
 * State shared by all attempts of one retried operation.
 */
public interface RetryContext {

    Object getAttribute(String name);

    void setAttribute(String name, Object value);

    /**
     * Number of failures registered so far.
     */
    int getRetryCount();

    Throwable getLastThrowable();

    /**
     * No further attempt is made once this is set.
     */
    void setExhaustedOnly();

    boolean isExhaustedOnly();

    /**
     * The retrier of an asynchronous execution, or null when the template runs synchronously.
     */
    <T, E extends Throwable> Retrier<T, E> Retrier();

    /**
     * Continues an asynchronous execution from the thread that completes an attempt.
     */
    interface Retrier<T, E extends Throwable> {

        /**
         * Registers the failure of the last attempt and backs off when the policy allows another.
         *
         * @return whether another attempt may be made
         */
        boolean registerThrowable(Throwable throwable);

        /**
         * Makes the next attempt, retrying in place while attempts fail at once.
         */
        T doRetry() throws E;

        /**
         * Closes the retry policy; only the first call has an effect.
         */
        void close();
    }
}
