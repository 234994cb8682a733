/*
 * Waits with Thread.sleep on the calling thread, which throws InterruptedException if interrupted.
 */
package cn.com.drabevia.asdk.retry.backoff;

/**
 * Sleeps the calling thread.
 */
public class ThreadWaitSleeper implements Sleeper {

    @Override
    public void sleep(long backOffPeriod) throws InterruptedException {
        Thread.sleep(backOffPeriod);
    }
}
