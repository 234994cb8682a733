package cn.com.drabevia.asdk.sleuth.metric;

/**
 * No operation metrics reporting for spans and traces.
 *
 */
public class NoOpSpanMetricReporter implements SpanMetricReporter {

	/**
	 * Every quantity is ignored, including zero or negative values.
	 */
	@Override
	public void incrementAcceptedSpans(long quantity) {
	}

	@Override
	public void incrementDroppedSpans(long quantity) {
	}
}
