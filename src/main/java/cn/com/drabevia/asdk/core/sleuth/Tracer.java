package cn.com.drabevia.asdk.core.sleuth;

/**
 * Creates, continues and closes the spans of the current thread.
 */
public interface Tracer {

    /**
     * A child of the current span, or a new trace sampled by the default sampler.
     */
    Span createSpan(String name);

    /**
     * A child of the given span, made current; without a parent the same as {@link #createSpan(String)}.
     */
    Span createSpan(String name, Span parent);

    /**
     * A child of the current span, or a new trace sampled by the given sampler.
     */
    Span createSpan(String name, Sampler sampler);

    /**
     * A span in the trace with the given hex ids (the span id names its parent); without a trace id
     * the same as {@link #createSpan(String)}.
     */
    Span createSpan(String name, String traceId, String spanId);

    /**
     * Makes the span current, remembering the span it replaces.
     */
    Span continueSpan(Span span);

    /**
     * Stops and reports the current span and makes the span it replaced current again.
     *
     * @return the span made current again
     */
    Span close(Span span);

    Span getCurrentSpan();

    void setCurrentSpan(Span span);

    boolean isTracing();

    /**
     * Forgets the current span of this thread.
     */
    void removeSpan();

    /**
     * Tags the current span.
     */
    void addTag(String key, String value);

    SpanReporter getSpanReporter();

    TraceKeys getTraceKeys();

    SleuthProperties getSleuthProperties();
}
