package cn.com.drabevia.asdk.core.sleuth;

import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;

/**
 * Receives each finished span.
 */
public interface SpanReporter {

    void report(Span span);

    /**
     * Releases what the reporter holds, such as its connection.
     */
    void destroy() throws LifecycleException;
}
