/*
 * Implements a span reporter whose report and destroy both do nothing, so every span passed to it
 * is dropped without output.
 */
package cn.com.drabevia.asdk.sleuth;

import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;
import cn.com.drabevia.asdk.core.sleuth.Span;
import cn.com.drabevia.asdk.core.sleuth.SpanReporter;

/**
 * Span reporter that discards every reported span.
 */
public class NoOpSpanReporter implements SpanReporter {

    @Override
    public void report(Span span) {

    }

    @Override
    public void destroy() throws LifecycleException {

    }
}
