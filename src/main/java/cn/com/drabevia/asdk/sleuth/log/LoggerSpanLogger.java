/*
 * Writes span start, continue and stop events to a debug log, omitting any span whose name fully
 * matches a regex. Each event goes through log, which checks the skip pattern before debug
 * enablement and then prints the span's builder form.
 */
package cn.com.drabevia.asdk.sleuth.log;

import cn.com.drabevia.asdk.core.sleuth.Span;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.util.regex.Pattern;

/**
 * Logs span events at debug level, skipping spans whose name matches the skip pattern
 */
public class LoggerSpanLogger implements SpanLogger {

    private final Logger logger;
    private final Pattern nameSkipPattern;

    public LoggerSpanLogger() {
        // An empty pattern fully matches only an empty name, so by default only spans named "" are
        // skipped.
        this("");
    }

    public LoggerSpanLogger(String nameSkipPattern) {
        this.nameSkipPattern = Pattern.compile(nameSkipPattern);
        this.logger =  LoggerFactory.getLogger(LoggerSpanLogger.class);
    }

    LoggerSpanLogger(String nameSkipPattern, Logger log) {
        this.nameSkipPattern = Pattern.compile(nameSkipPattern);
        this.logger = log;
    }

    @Override
    public void logStartedSpan(Span parent, Span span) {
        log("Starting span: ", span);
        if (parent != null) {
            log("With parent: ", parent);
        }
    }

    @Override
    public void logContinuedSpan(Span span) {
        log("Continued span: ", span);
    }

    @Override
    public void logStoppedSpan(Span parent, Span span) {
        if (span != null) {
            log("Stopped span: ", span);
        }
        // The parent is logged only together with a non-null stopped span.
        if (span != null && parent != null) {
            log("With parent: ", parent);
        }
    }

    private void log(String text, Span span) {
        // matches() needs the whole name to match, not a substring; a null span bypasses this
        // check and is logged as "null".
        if (span != null && this.nameSkipPattern.matcher(span.getName()).matches()) {
            return;
        }
        if (this.logger.isDebugEnabled()) {
            this.logger.debug(text + (span != null ? span.toBuilder().toString() : "null"));
        }
    }
}
