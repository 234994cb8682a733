/*
 * Tags spans of native calls with the native key set from TraceKeys. The overloads mirror the base
 * addTags methods but leave out the path.
 */
package cn.com.drabevia.asdk.sleuth.natives;

import cn.com.drabevia.asdk.core.sleuth.Span;
import cn.com.drabevia.asdk.core.sleuth.TraceKeys;
import cn.com.drabevia.asdk.core.sleuth.Tracer;
import cn.com.drabevia.asdk.sleuth.TraceKeysInjector;

import java.util.Map;

/**
 * Tags spans of native calls with the native trace keys.
 */
public class NativeTraceKeysInjector extends TraceKeysInjector {

    public NativeTraceKeysInjector(Tracer tracer, TraceKeys traceKeys) {
        super(tracer, traceKeys.getNative());
    }

    public void addTags(String url, String host, String method, Map<String, String> headers) {
        // Native calls have no path, so null goes in the path slot.
        addTags(url, host, null, method, headers);
    }

    public void addTags(Span span, String url, String host, String method) {
        addTags(span, url, host, null, method);
    }
}
