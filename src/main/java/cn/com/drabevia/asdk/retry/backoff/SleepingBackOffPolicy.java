package cn.com.drabevia.asdk.retry.backoff;

import cn.com.drabevia.asdk.retry.RetryContext;
import cn.com.drabevia.asdk.retry.RetryException;

/**
 * A back off that waits through a Sleeper, a ThreadWaitSleeper unless another is given.
 */
public abstract class SleepingBackOffPolicy<T extends SleepingBackOffPolicy<T>> implements BackOffPolicy {
    private volatile Sleeper sleeper = new ThreadWaitSleeper();

    /**
     * Sets the sleeper of this policy and returns it.
     */
    @SuppressWarnings("unchecked")
    public T withSleeper(Sleeper sleeper) {
        this.sleeper = sleeper;
        return (T) this;
    }

    @Override
    public void backOff(RetryContext context) {
        try {
            sleeper.sleep(getSleepPeriod());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RetryException("Thread interrupted while sleeping", e);
        }
    }

    /**
     * Milliseconds to wait before the next attempt.
     */
    protected abstract long getSleepPeriod();
}
