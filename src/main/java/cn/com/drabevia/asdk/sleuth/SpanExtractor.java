package cn.com.drabevia.asdk.sleuth;

import cn.com.drabevia.asdk.core.sleuth.Span;

import java.util.regex.Pattern;

/**
 * Reads the caller's span from a call's headers, as written by {@link SpanInjector}. The span is
 * remote; it is exported when the caller sampled it ("1" in X-B3-Sampled or X-B3-Flags) and the
 * call's uri (X-Span-Uri) does not match the skip pattern.
 */
public class SpanExtractor {

    public static final String URI_HEADER = "X-Span-Uri";

    private final String component;
    private final Pattern skipPattern;

    protected SpanExtractor(String component, Pattern skipPattern) {
        this.component = component;
        this.skipPattern = skipPattern;
    }

    /**
     * @return the caller's span, or null when the headers carry no valid trace
     */
    public Span joinTrace(CommonSpanTextMap carrier) {
        String traceId = carrier.get(Span.TRACE_ID_NAME);
        if (traceId == null) {
            return null;
        }
        try {
            String uri = carrier.get(URI_HEADER);
            boolean skip = uri != null && skipPattern != null && skipPattern.matcher(uri).matches();
            String spanId = carrier.get(Span.SPAN_ID_NAME);
            String name = carrier.get(Span.SPAN_NAME_NAME);
            Span.SpanBuilder builder = Span.builder().name(name != null ? name : component + ":" + uri)
                    .traceIdHigh(Span.hexToIdHigh(traceId)).traceId(Span.hexToId(traceId))
                    .spanId(spanId != null ? Span.hexToId(spanId) : Span.hexToId(traceId)).remote(true)
                    .processId(carrier.get(Span.PROCESS_ID_NAME))
                    .exportable(!skip && ("1".equals(carrier.get(Span.SAMPLED_NAME))
                            || "1".equals(carrier.get(Span.SPAN_FLAGS))));
            String parentId = carrier.get(Span.PARENT_ID_NAME);
            if (parentId != null) {
                builder.parent(Span.hexToId(parentId));
            }
            return builder.build();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
