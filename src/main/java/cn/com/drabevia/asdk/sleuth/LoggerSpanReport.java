/*
 * Implements a span reporter that writes each reported span's string form as an info-level log
 * entry; destroy does nothing, since the only state is the logger.
 */
package cn.com.drabevia.asdk.sleuth;

import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;
import cn.com.drabevia.asdk.core.sleuth.Span;
import cn.com.drabevia.asdk.core.sleuth.SpanReporter;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

/**
 * Logs a completed span at info level when reported
 */
public class LoggerSpanReport implements SpanReporter {

    private Logger logger = LoggerFactory.getLogger(LoggerSpanReport.class);

    @Override public void report(Span span) {
        logger.info("the span has completed ,the span is :  "+span.toString());
    }

    @Override
    public void destroy() throws LifecycleException {

    }
}
