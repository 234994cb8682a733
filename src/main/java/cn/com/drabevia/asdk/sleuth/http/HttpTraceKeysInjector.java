/*
 * Tags spans of http calls with the http key set from TraceKeys. The overload that takes headers
 * tags the tracer's current span and adds the configured request headers; the other tags the given
 * span.
 */
package cn.com.drabevia.asdk.sleuth.http;

import cn.com.drabevia.asdk.core.sleuth.Span;
import cn.com.drabevia.asdk.core.sleuth.TraceKeys;
import cn.com.drabevia.asdk.core.sleuth.Tracer;
import cn.com.drabevia.asdk.sleuth.TraceKeysInjector;

import java.util.Map;

/**
 * Tags spans of http calls with the http trace keys.
 */
public class HttpTraceKeysInjector extends TraceKeysInjector {

    public HttpTraceKeysInjector(Tracer tracer, TraceKeys traceKeys) {
        super(tracer, traceKeys.getHttp());
    }

    public void addRequestTags(String url, String host, String path, String method, Map<String, String> headers) {
        // Each configured header name is looked up in the map as given, and its tag key is the
        // prefix plus the lowercased name.
        addTags(url, host, path, method, headers);
    }

    public void addRequestTags(Span span, String url, String host, String path, String method) {
        addTags(span, url, host, path, method);
    }
}
