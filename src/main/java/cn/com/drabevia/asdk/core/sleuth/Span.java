/*
 * Span holds the identity of one traced unit: the trace id (with an optional high part), its own
 * span id and its parents. It also holds the wall-clock begin and end times, the tags, the logs
 * and the remote endpoint. Instances are made only by SpanBuilder.build, and toBuilder turns a
 * span's identity back into a builder for copies or children. idToHex and hexToId convert ids to
 * and from text. Equality and hashing rest only on the three id numbers. Tags and logs sit in
 * concurrent collections so several threads can add to them, and stop is synchronized.
 */
package cn.com.drabevia.asdk.core.sleuth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One timed unit of work in a trace. Ids are 64-bit numbers written as 16 hex digits; a 128-bit
 * trace id adds a high part. Times are in microseconds since the epoch.
 */
public class Span {

    /**
     * The first five names are B3 propagation headers; the last three carry the process id, span
     * name and export flag alongside them.
     */
    public static final String TRACE_ID_NAME = "X-B3-TraceId";
    public static final String SPAN_ID_NAME = "X-B3-SpanId";
    public static final String PARENT_ID_NAME = "X-B3-ParentSpanId";
    public static final String SAMPLED_NAME = "X-B3-Sampled";
    public static final String SPAN_FLAGS = "X-B3-Flags";
    public static final String PROCESS_ID_NAME = "X-Process-Id";
    public static final String SPAN_NAME_NAME = "X-Span-Name";
    public static final String SPAN_EXPORT_NAME = "X-Span-Export";

    /**
     * The headers that carry a span between processes.
     */
    public static final Collection<String> SPAN_HEADERS = Collections.unmodifiableList(Arrays.asList(TRACE_ID_NAME,
            SPAN_ID_NAME, PARENT_ID_NAME, SAMPLED_NAME, SPAN_FLAGS, PROCESS_ID_NAME, SPAN_NAME_NAME, SPAN_EXPORT_NAME));

    /**
     * Log event names: "cs" and "cr" mark the client's send and receive, "sr" and "ss" the
     * server's; SsLogSetter looks for "ss" before adding it.
     */
    public static final String CLIENT_SEND = "cs";
    public static final String CLIENT_RECV = "cr";
    public static final String SERVER_RECV = "sr";
    public static final String SERVER_SEND = "ss";
    public static final String SPAN_ERROR_TAG_NAME = "error";

    /**
     * begin is wall-clock microseconds. startNanos is a monotonic reading used only by stop to
     * measure the elapsed time, so the duration is not thrown off by a clock change.
     */
    private final long begin;
    private final long startNanos;
    /**
     * end stays 0 until stop runs; stop uses 0 to mean not yet stopped.
     */
    private volatile long end;
    private final String name;
    private final long traceIdHigh;
    private final long traceId;
    private final long spanId;
    /**
     * Index 0 is the parent that toString prints.
     */
    private final List<Long> parents;
    private final boolean remote;
    private final boolean exportable;
    private final String processId;
    /**
     * Both are live concurrent collections; tags() and logs() hand out read-only views of them,
     * not copies.
     */
    private final Map<String, String> tags = new ConcurrentHashMap<>();
    private final List<Log> logs = new CopyOnWriteArrayList<>();
    private volatile Span savedSpan;
    private volatile String remoteService;
    private volatile String remoteIp;
    private volatile String remotePort;

    private Span(SpanBuilder builder) {
        // Milliseconds times 1000, so begin has only millisecond resolution: 5 ms gives 5000 µs.
        this.begin = System.currentTimeMillis() * 1000;
        this.startNanos = System.nanoTime();
        this.name = builder.name;
        this.traceIdHigh = builder.traceIdHigh;
        this.traceId = builder.traceId;
        this.spanId = builder.spanId;
        // A copy, so later parent calls on the same builder do not change this span.
        this.parents = Collections.unmodifiableList(new ArrayList<>(builder.parents));
        this.remote = builder.remote;
        this.exportable = builder.exportable;
        this.processId = builder.processId;
        this.savedSpan = builder.savedSpan;
    }

    public static SpanBuilder builder() {
        return new SpanBuilder();
    }

    /**
     * A builder holding this span's identity, so a copy or a child can be made from it.
     */
    public SpanBuilder toBuilder() {
        // Copies every identity field, including this span's own span id; tags, logs, times and
        // the remote endpoint are not carried over.
        SpanBuilder builder = new SpanBuilder().name(name).traceIdHigh(traceIdHigh).traceId(traceId).spanId(spanId)
                .remote(remote).exportable(exportable).processId(processId).savedSpan(savedSpan);
        // The builder takes parents one at a time through parent(long), so the list is copied
        // directly.
        builder.parents.addAll(parents);
        return builder;
    }

    /**
     * Ends the span; a second call keeps the first end time.
     */
    public synchronized void stop() {
        // Elapsed nanoseconds become microseconds, with at least 1. For example, begin 5,000,000
        // with 2,500 ns elapsed gives end 5,000,002, and 300 ns elapsed gives 5,000,001, so end is
        // always after begin.
        if (end == 0) {
            end = begin + Math.max(1, (System.nanoTime() - startNanos) / 1000);
        }
    }

    public void logEvent(String event) {
        // Log times come from the wall clock, not from startNanos.
        logs.add(new Log(System.currentTimeMillis() * 1000, event));
    }

    /**
     * Values without text are not kept.
     */
    public void tag(String key, String value) {
        // A null key, a null value or a blank value such as "  " is dropped; an existing key is
        // overwritten.
        if (key != null && value != null && !value.trim().isEmpty()) {
            tags.put(key, value);
        }
    }

    public void setRemoteEndPoint(String service, String ip, String port) {
        this.remoteService = service;
        this.remoteIp = ip;
        this.remotePort = port;
    }

    public String getName() {
        return name;
    }

    public long getBegin() {
        return begin;
    }

    public long getEnd() {
        return end;
    }

    public long getTraceIdHigh() {
        return traceIdHigh;
    }

    public long getTraceId() {
        return traceId;
    }

    public long getSpanId() {
        return spanId;
    }

    public List<Long> getParents() {
        return parents;
    }

    public boolean isRemote() {
        return remote;
    }

    public boolean isExportable() {
        return exportable;
    }

    public String getProcessId() {
        return processId;
    }

    public Map<String, String> tags() {
        return Collections.unmodifiableMap(tags);
    }

    public List<Log> logs() {
        return Collections.unmodifiableList(logs);
    }

    public Span getSavedSpan() {
        return savedSpan;
    }

    public void setSavedSpan(Span savedSpan) {
        this.savedSpan = savedSpan;
    }

    public String getRemoteService() {
        return remoteService;
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    public String getRemotePort() {
        return remotePort;
    }

    /**
     * 16 hex digits, or 32 when the trace id has a high part.
     */
    public String traceIdString() {
        // traceIdHigh 0 means a 64-bit trace id, printed as 16 digits.
        return traceIdHigh != 0 ? idToHex(traceIdHigh) + idToHex(traceId) : idToHex(traceId);
    }

    public static String idToHex(long id) {
        // Fills from the right, 4 bits per digit. The unsigned shift makes negative ids work too:
        // 255 gives "00000000000000ff" and -1 gives sixteen "f"s, with leading zeros kept.
        char[] chars = new char[16];
        for (int i = 15; i >= 0; i--) {
            chars[i] = Character.forDigit((int) (id & 0xf), 16);
            id >>>= 4;
        }
        return new String(chars);
    }

    /**
     * Reads the low 64 bits of a hex id of up to 32 digits.
     *
     * @throws IllegalArgumentException when the text is not such an id
     */
    public static long hexToId(String hex) {
        // Starts reading at the last 16 digits. For a 32-digit id reading starts at index 16; for
        // a shorter id it starts at 0.
        return hexToId(hex, Math.max(0, hex.length() - 16));
    }

    /**
     * Reads the high 64 bits of a 32-digit trace id, 0 for a shorter one.
     */
    public static long hexToIdHigh(String hex) {
        // The high part is everything before the last 16 digits, so a 20-digit id gives the value
        // of its first 4 digits.
        return hex.length() > 16 ? hexToId(hex.substring(0, hex.length() - 16), 0) : 0;
    }

    private static long hexToId(String hex, int from) {
        // The length limit applies to the whole text, but only characters from the start index
        // onward are read and checked.
        if (hex.isEmpty() || hex.length() > 32) {
            throw new IllegalArgumentException("Malformed id: " + hex);
        }
        long id = 0;
        for (int i = from; i < hex.length(); i++) {
            int digit = Character.digit(hex.charAt(i), 16);
            if (digit < 0) {
                throw new IllegalArgumentException("Malformed id: " + hex);
            }
            // Each digit shifts the value left by 4 bits: "1f" gives 1, then 0x1f = 31. Sixteen
            // digits fill all 64 bits.
            id = (id << 4) | digit;
        }
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Span)) {
            return false;
        }
        Span that = (Span) o;
        // Name, parents, times and tags play no part, so two spans with the same ids are equal.
        return traceIdHigh == that.traceIdHigh && traceId == that.traceId && spanId == that.spanId;
    }

    @Override
    public int hashCode() {
        // Uses the same three ids as equals, so equal spans hash alike.
        return Long.hashCode(traceIdHigh) * 31 * 31 + Long.hashCode(traceId) * 31 + Long.hashCode(spanId);
    }

    @Override
    public String toString() {
        return "[Trace: " + traceIdString() + ", Span: " + idToHex(spanId) + ", Parent: "
                + (parents.isEmpty() ? null : idToHex(parents.get(0))) + ", exportable:" + exportable + "]";
    }

    public static class SpanBuilder {
        private String name;
        private long traceIdHigh;
        private long traceId;
        private long spanId;
        private final List<Long> parents = new ArrayList<>();
        private boolean remote;
        /**
         * Spans are exportable unless told otherwise. Ids default to 0, and a traceIdHigh of 0
         * means a 64-bit trace id.
         */
        private boolean exportable = true;
        private String processId;
        private Span savedSpan;

        public SpanBuilder name(String name) {
            this.name = name;
            return this;
        }

        public SpanBuilder traceIdHigh(long traceIdHigh) {
            this.traceIdHigh = traceIdHigh;
            return this;
        }

        public SpanBuilder traceId(long traceId) {
            this.traceId = traceId;
            return this;
        }

        public SpanBuilder spanId(long spanId) {
            this.spanId = spanId;
            return this;
        }

        public SpanBuilder parent(long parent) {
            this.parents.add(parent);
            return this;
        }

        public SpanBuilder remote(boolean remote) {
            this.remote = remote;
            return this;
        }

        public SpanBuilder exportable(boolean exportable) {
            this.exportable = exportable;
            return this;
        }

        public SpanBuilder processId(String processId) {
            this.processId = processId;
            return this;
        }

        public SpanBuilder savedSpan(Span savedSpan) {
            this.savedSpan = savedSpan;
            return this;
        }

        public Span build() {
            return new Span(this);
        }

        @Override
        public String toString() {
            return "SpanBuilder{name=" + name + ", traceId=" + Span.idToHex(traceId) + ", spanId="
                    + Span.idToHex(spanId) + ", parents=" + parents + ", remote=" + remote + ", exportable="
                    + exportable + ", processId=" + processId + "}";
        }
    }
}
