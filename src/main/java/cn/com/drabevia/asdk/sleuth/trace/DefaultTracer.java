/*
 * Creates, continues and closes spans through a chain of saved spans. A span made current
 * remembers the span it replaced, and closing the current span stops it, may report it, and makes
 * the remembered span current again. Root spans draw one random id and ask a sampler whether to
 * export; children copy their parent's trace ids, exportability and process id. Spans must be
 * closed in reverse order of creation on the thread that made them current, because only the
 * current span can be closed.
 */
package cn.com.drabevia.asdk.sleuth.trace;

import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.core.sleuth.DefaultSpanNamer;
import cn.com.drabevia.asdk.core.sleuth.Sampler;
import cn.com.drabevia.asdk.core.sleuth.SleuthProperties;
import cn.com.drabevia.asdk.core.sleuth.Span;
import cn.com.drabevia.asdk.core.sleuth.SpanReporter;
import cn.com.drabevia.asdk.core.sleuth.TraceKeys;
import cn.com.drabevia.asdk.core.sleuth.Tracer;
import cn.com.drabevia.asdk.sleuth.log.SpanLogger;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.util.Random;

/**
 * Keeps the current span per thread. The holder is shared by all tracers, so a server span
 * continued by a provider's tracer is the parent of the client spans its calls create through a
 * consumer's tracer.
 */
public class DefaultTracer implements Tracer {

    private static final Logger logger = LoggerFactory.getLogger(DefaultTracer.class);
    private static final ThreadLocal<Span> CURRENT = new ThreadLocal<>();

    private final SleuthProperties sleuthProperties;
    private final Sampler defaultSampler;
    private final Random random;
    private final DefaultSpanNamer spanNamer;
    private final SpanLogger spanLogger;
    private final SpanReporter spanReporter;
    private final TraceKeys traceKeys;

    public DefaultTracer(SleuthProperties sleuthProperties, Sampler defaultSampler, Random random,
                         DefaultSpanNamer spanNamer, SpanLogger spanLogger, SpanReporter spanReporter, TraceKeys traceKeys) {
        this.sleuthProperties = sleuthProperties;
        this.defaultSampler = defaultSampler;
        this.random = random;
        this.spanNamer = spanNamer;
        this.spanLogger = spanLogger;
        this.spanReporter = spanReporter;
        this.traceKeys = traceKeys;
    }

    @Override
    public Span createSpan(String name) {
        return createSpan(name, defaultSampler);
    }

    @Override
    public Span createSpan(String name, Span parent) {
        if (parent == null) {
            // With no parent this falls back to createSpan(name, sampler) with the default
            // sampler, which may still make a child of the current span.
            return createSpan(name);
        }
        // The child's saved span is the given parent, so closing the child makes that parent
        // current even when another span was current before.
        return continueSpan(createChild(parent, name));
    }

    @Override
    public Span createSpan(String name, Sampler sampler) {
        Span span;
        // When a span is already current the sampler is not asked, and the child inherits its
        // exportability.
        if (isTracing()) {
            span = createChild(getCurrentSpan(), name);
        } else {
            // The same random long is both trace id and span id; e.g. 42 gives traceId 42, spanId
            // 42 and no parent.
            long id = random.nextLong();
            span = Span.builder().name(spanNamer.name(name, "")).traceIdHigh(traceIdHigh()).traceId(id).spanId(id)
                    .exportable(false).build();
            // A null sampler falls back to the default one, and a true answer rebuilds the span as
            // exportable.
            if ((sampler == null ? defaultSampler : sampler).isSampled(span)) {
                span = span.toBuilder().exportable(true).build();
            }
            spanLogger.logStartedSpan(null, span);
        }
        return continueSpan(span);
    }

    @Override
    public Span createSpan(String name, String traceId, String spanId) {
        if (StringUtils.isBlank(traceId)) {
            return createSpan(name);
        }
        Span parent;
        try {
            // Malformed hex surfaces as IllegalArgumentException and is caught below; a blank span
            // id reuses the trace id.
            long id = Span.hexToId(traceId);
            parent = Span.builder().name(spanNamer.name(name, "")).traceIdHigh(Span.hexToIdHigh(traceId)).traceId(id)
                    .spanId(StringUtils.isBlank(spanId) ? id : Span.hexToId(spanId)).remote(true).build();
        } catch (IllegalArgumentException e) {
            logger.warn("Ignoring malformed trace id " + traceId + " or span id " + spanId);
            return createSpan(name);
        }
        // The child, not the remote parent, becomes current, and closing the child leaves the
        // remote parent current; the default sampler decides exportability for the joined trace.
        return createSpan(name, parent.toBuilder().exportable(defaultSampler.isSampled(parent)).build());
    }

    private long traceIdHigh() {
        // Zero high bits keep trace ids at 64 bits; with traceId128 set, a random high half is
        // added.
        return sleuthProperties.isTraceId128() ? random.nextLong() : 0;
    }

    private Span createChild(Span parent, String name) {
        Span child = Span.builder().name(spanNamer.name(name, "")).traceIdHigh(parent.getTraceIdHigh())
                .traceId(parent.getTraceId()).spanId(random.nextLong()).parent(parent.getSpanId())
                .exportable(parent.isExportable()).processId(parent.getProcessId()).savedSpan(parent).build();
        spanLogger.logStartedSpan(parent, child);
        return child;
    }

    @Override
    public Span continueSpan(Span span) {
        if (span == null) {
            return null;
        }
        spanLogger.logContinuedSpan(span);
        Span current = CURRENT.get();
        // Only a span without a saved span adopts the current one. A child therefore keeps its
        // parent, and continuing the current span again does not save it onto itself.
        if (span.getSavedSpan() == null && current != null && !current.equals(span)) {
            span.setSavedSpan(current);
        }
        CURRENT.set(span);
        return span;
    }

    /**
     * A span that is not the current one is left open. A closed span is reported when it is a
     * child of the span it replaced or when it began in this process.
     */
    @Override
    public Span close(Span span) {
        if (span == null) {
            return null;
        }
        Span savedSpan = span.getSavedSpan();
        // When closed out of order, the span is neither stopped nor reported, and the current span
        // is unchanged.
        if (!span.equals(CURRENT.get())) {
            logger.warn("Tried to close span " + span + " but the current span is " + CURRENT.get());
            return savedSpan;
        }
        span.stop();
        // Example: child B with parent id 42, whose saved span A has id 42, is reported with A as
        // its logged parent. Otherwise only a non-remote span is reported, so a remote span whose
        // saved span is not its parent ends unreported.
        if (savedSpan != null && span.getParents().contains(savedSpan.getSpanId())) {
            spanReporter.report(span);
            spanLogger.logStoppedSpan(savedSpan, span);
        } else if (!span.isRemote()) {
            spanReporter.report(span);
            spanLogger.logStoppedSpan(null, span);
        }
        // After a root span closes, its null saved span clears the thread's slot.
        setCurrentSpan(savedSpan);
        return savedSpan;
    }

    @Override
    public Span getCurrentSpan() {
        return CURRENT.get();
    }

    @Override
    public void setCurrentSpan(Span span) {
        if (span == null) {
            // Uses remove rather than set(null), so the thread keeps no entry once its trace ends.
            CURRENT.remove();
        } else {
            CURRENT.set(span);
        }
    }

    @Override
    public boolean isTracing() {
        return CURRENT.get() != null;
    }

    @Override
    public void removeSpan() {
        CURRENT.remove();
    }

    @Override
    public void addTag(String key, String value) {
        Span span = CURRENT.get();
        if (span != null && span.isExportable()) {
            span.tag(key, value);
        }
    }

    @Override
    public SpanReporter getSpanReporter() {
        return spanReporter;
    }

    @Override
    public TraceKeys getTraceKeys() {
        return traceKeys;
    }

    @Override
    public SleuthProperties getSleuthProperties() {
        return sleuthProperties;
    }

    @Override
    public String toString() {
        return "DefaultTracer{sampler=" + defaultSampler + ", spanReporter=" + spanReporter + "}";
    }
}
