/*
 * Writes a span's ids, sampled flag, name, first parent and process id into a carrier, under the
 * header names that SpanExtractor reads back.
 */
package cn.com.drabevia.asdk.sleuth;

import cn.com.drabevia.asdk.core.sleuth.Span;

/**
 * Writes a span into a call's headers under the B3 names that {@link SpanExtractor} reads.
 */
public class SpanInjector {

    public void inject(Span span, CommonSpanTextMap carrier) {
        if (span == null) {
            return;
        }
        carrier.put(Span.TRACE_ID_NAME, span.traceIdString());
        carrier.put(Span.SPAN_ID_NAME, Span.idToHex(span.getSpanId()));
        // SpanExtractor exports the joined span only when this reads "1" or X-B3-Flags does.
        carrier.put(Span.SAMPLED_NAME, span.isExportable() ? "1" : "0");
        carrier.put(Span.SPAN_NAME_NAME, span.getName());
        if (!span.getParents().isEmpty()) {
            carrier.put(Span.PARENT_ID_NAME, Span.idToHex(span.getParents().get(0)));
        }
        if (span.getProcessId() != null) {
            carrier.put(Span.PROCESS_ID_NAME, span.getProcessId());
        }
    }
}
