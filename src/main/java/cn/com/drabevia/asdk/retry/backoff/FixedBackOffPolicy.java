package cn.com.drabevia.asdk.retry.backoff;

/**
 * Waits the same period, 1000 ms by default, before every retry.
 */
public class FixedBackOffPolicy extends SleepingBackOffPolicy<FixedBackOffPolicy> {
    private volatile long backOffPeriod = 1000;

    /**
     * Periods below 1 ms are raised to 1 ms.
     */
    public void setBackOffPeriod(long backOffPeriod) {
        this.backOffPeriod = backOffPeriod > 0 ? backOffPeriod : 1;
    }

    @Override
    protected long getSleepPeriod() {
        return backOffPeriod;
    }
}
