package cn.com.drabevia.asdk.sleuth.log;

import cn.com.drabevia.asdk.core.sleuth.Span;

/**
 * Generic interface for reporting events related to spans and traces
 *
 *
 */
public interface SpanLogger {

	/**
	 * Callback on starting a new span
	 *
	 * @param span - started span
	 */
	void logStartedSpan(Span parent, Span span);

	/**
	 * Callback on continuing a span
	 *
	 * @param span - continued span
	 */
	void logContinuedSpan(Span span);

	/**
	 * Callback on stopping a span
	 *
	 * @param span - stopped span
	 */
	void logStoppedSpan(Span parent, Span span);

}
