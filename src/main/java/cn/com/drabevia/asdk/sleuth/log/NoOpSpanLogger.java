/*
 * Implements SpanLogger with empty bodies, for when the start, continue and stop events of spans
 * need no logging.
 */
package cn.com.drabevia.asdk.sleuth.log;

import cn.com.drabevia.asdk.core.sleuth.Span;

/**
 * Logs nothing.
 */
public class NoOpSpanLogger implements SpanLogger {

    @Override
    public void logStartedSpan(Span parent, Span span) {
    }

    @Override
    public void logContinuedSpan(Span span) {
    }

    @Override
    public void logStoppedSpan(Span parent, Span span) {
    }
}
