package cn.com.drabevia.asdk.retry.backoff;

/**
 * Waits for a back off period.
 */
public interface Sleeper {

    void sleep(long backOffPeriod) throws InterruptedException;
}
