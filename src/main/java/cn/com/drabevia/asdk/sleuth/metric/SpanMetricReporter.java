package cn.com.drabevia.asdk.sleuth.metric;

/**
 * Reports span processing metrics.
 *
 */
public interface SpanMetricReporter {

    /**
     * Increments the number of accepted spans by the given quantity.
     *
     * @param quantity - increment number
     */
    void incrementAcceptedSpans(long quantity);

    /**
     * Increments the number of dropped spans by the given quantity.
     *
     * @param quantity - increment number
     */
    void incrementDroppedSpans(long quantity);
}
