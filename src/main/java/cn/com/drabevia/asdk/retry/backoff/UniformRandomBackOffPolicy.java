package cn.com.drabevia.asdk.retry.backoff;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Waits a random period between the minimum (500 ms by default) and the maximum (1500 ms by
 * default) before every retry.
 */
public class UniformRandomBackOffPolicy extends SleepingBackOffPolicy<UniformRandomBackOffPolicy> {
    private volatile long minBackOffPeriod = 500;
    private volatile long maxBackOffPeriod = 1500;

    /**
     * Periods below 1 ms are raised to 1 ms.
     */
    public void setMinBackOffPeriod(long minBackOffPeriod) {
        this.minBackOffPeriod = minBackOffPeriod > 0 ? minBackOffPeriod : 1;
    }

    /**
     * Periods below 1 ms are raised to 1 ms.
     */
    public void setMaxBackOffPeriod(long maxBackOffPeriod) {
        this.maxBackOffPeriod = maxBackOffPeriod > 0 ? maxBackOffPeriod : 1;
    }

    /**
     * A maximum not above the minimum gives the minimum.
     */
    @Override
    protected long getSleepPeriod() {
        long min = minBackOffPeriod;
        long delta = maxBackOffPeriod - min;
        return delta > 0 ? min + ThreadLocalRandom.current().nextLong(delta + 1) : min;
    }
}
