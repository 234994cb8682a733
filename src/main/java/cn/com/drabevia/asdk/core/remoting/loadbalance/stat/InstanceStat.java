/*
 * Keeps counters for one service instance that many threads can update: active and total requests,
 * failures, summed response time, and the time the last request started. Each increment of the
 * active count is meant to be paired with a decrement. The two rate getters divide by
 * totalRequests, so their results assume every failure and response time belongs to a request
 * counted by incrementNumRequests.
 */
package cn.com.drabevia.asdk.core.remoting.loadbalance.stat;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Request counters of one service instance.
 */
public class InstanceStat {
    private final String globalDesc;
    private final AtomicLong activeRequests = new AtomicLong();
    private final AtomicLong totalRequests = new AtomicLong();
    private final AtomicLong failureCount = new AtomicLong();
    private final AtomicLong totalResponseTime = new AtomicLong();
    private volatile long lastAccessedTimestamp;

    public InstanceStat(String globalDesc) {
        this.globalDesc = globalDesc;
    }

    public void incrementActiveRequestsCount() {
        activeRequests.incrementAndGet();
        // Only request starts update the access time; decrements and completions leave it
        // unchanged.
        lastAccessedTimestamp = System.currentTimeMillis();
    }

    /**
     * The count does not go below zero.
     */
    public void decrementActiveRequestsCount() {
        // An unmatched decrement, such as 0 to -1, is reset to 0 so the count never reports
        // negative load.
        if (activeRequests.decrementAndGet() < 0) {
            activeRequests.set(0);
        }
    }

    public void incrementNumRequests() {
        totalRequests.incrementAndGet();
    }

    public void noteResponseTime(long msecs) {
        totalResponseTime.addAndGet(msecs);
    }

    public void addToFailureCount() {
        failureCount.incrementAndGet();
    }

    public long getActiveRequestsCount() {
        return activeRequests.get();
    }

    public long getTotalRequests() {
        return totalRequests.get();
    }

    public long getFailureCount() {
        return failureCount.get();
    }

    /**
     * Failures per completed request; 0 before any request completes.
     */
    public double getFatalRate() {
        long total = totalRequests.get();
        // Example: 3 failures over 12 requests gives 0.25; the two counters are read separately,
        // so the ratio is a snapshot.
        return total == 0 ? 0 : (double) failureCount.get() / total;
    }

    /**
     * Mean response time in ms of the completed requests; 0 before any completes.
     */
    public double getResponseTimeAvg() {
        long total = totalRequests.get();
        return total == 0 ? 0 : (double) totalResponseTime.get() / total;
    }

    public long getLastAccessedTimestamp() {
        return lastAccessedTimestamp;
    }

    @Override
    public String toString() {
        return "[" + globalDesc + ": active=" + activeRequests + ", total=" + totalRequests + ", failures="
                + failureCount + "]";
    }
}
