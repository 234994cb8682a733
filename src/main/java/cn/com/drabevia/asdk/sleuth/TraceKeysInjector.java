/*
 * Adds request tags by two routes: the first addTags goes through the tracer to its current span,
 * while the second writes straight onto a given span. Every tag key comes from the protocol's
 * TraceKeys.Keys.
 */
package cn.com.drabevia.asdk.sleuth;

import cn.com.drabevia.asdk.core.sleuth.Span;
import cn.com.drabevia.asdk.core.sleuth.TraceKeys;
import cn.com.drabevia.asdk.core.sleuth.Tracer;

import java.util.Map;

/**
 * Tags spans with one protocol's trace keys. A null value adds no tag.
 */
public class TraceKeysInjector {

    private final Tracer tracer;
    private final TraceKeys.Keys keys;

    protected TraceKeysInjector(Tracer tracer, TraceKeys.Keys keys) {
        this.tracer = tracer;
        this.keys = keys;
    }

    /**
     * Tags the tracer's current span with the call and the configured headers.
     */
    protected void addTags(String url, String host, String path, String method, Map<String, String> headers) {
        tracer.addTag(keys.getUrl(), url);
        tracer.addTag(keys.getHost(), host);
        tracer.addTag(keys.getPath(), path);
        tracer.addTag(keys.getMethod(), method);
        // Only headers named in the keys are read, and those missing from the map are skipped. The
        // tag key is the prefix plus the lower-cased header name, so prefix "p." and header "X-Id"
        // give "p.x-id".
        for (String name : keys.getHeaders()) {
            String value = headers.get(name);
            if (value != null) {
                tracer.addTag(keys.getPrefix() + name.toLowerCase(), value);
            }
        }
    }

    protected void addTags(Span span, String url, String host, String path, String method) {
        tagSpan(span, keys.getUrl(), url);
        tagSpan(span, keys.getHost(), host);
        tagSpan(span, keys.getPath(), path);
        tagSpan(span, keys.getMethod(), method);
    }

    /**
     * A null or non-exportable span gets no tag, so the second addTags does nothing for spans that
     * are not exported.
     */
    public void tagSpan(Span span, String tagKey, String tagValue) {
        if (span != null && span.isExportable()) {
            span.tag(tagKey, tagValue);
        }
    }
}
