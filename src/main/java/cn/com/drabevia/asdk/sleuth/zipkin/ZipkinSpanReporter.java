/*
 * Converts finished spans from the project's Span model into zipkin2 spans and passes them to the
 * async reporter; non-exportable spans are skipped before conversion. The local endpoint is asked
 * of the EndpointLocator on every conversion, and tags are copied unchanged. A remote endpoint is
 * added when the span names a remote service or ip. destroy must run last, because it flushes
 * queued spans and then closes the reporter and the sender.
 */
package cn.com.drabevia.asdk.sleuth.zipkin;

import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;
import cn.com.drabevia.asdk.core.sleuth.Log;
import cn.com.drabevia.asdk.core.sleuth.Span;
import cn.com.drabevia.asdk.core.sleuth.SpanReporter;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.util.Map;

import zipkin2.Endpoint;
import zipkin2.reporter.Reporter;
import zipkin2.reporter.Sender;

/**
 * Turns each exportable span into a Zipkin span and hands it to the reporter. The "cs"/"cr" and
 * "sr"/"ss" events give the span's kind; other events become annotations. A span joined from a
 * caller is marked shared.
 */
class ZipkinSpanReporter implements SpanReporter {

    private final Reporter<zipkin2.Span> reporter;
    private final EndpointLocator endpointLocator;
    private final Sender sender;

    ZipkinSpanReporter(Reporter<zipkin2.Span> reporter, EndpointLocator endpointLocator, Sender sender) {
        this.reporter = reporter;
        this.endpointLocator = endpointLocator;
        this.sender = sender;
    }

    @Override
    public void report(Span span) {
        if (span.isExportable()) {
            reporter.report(convert(span));
        }
    }

    zipkin2.Span convert(Span span) {
        zipkin2.Span.Builder builder = zipkin2.Span.newBuilder().traceId(span.traceIdString()).id(span.getSpanId())
                .name(span.getName()).localEndpoint(endpointLocator.local()).timestamp(span.getBegin());
        // Duration is set only for a positive length; e.g. begin 1000 and end 1000 leave it unset
        // rather than zero.
        if (span.getEnd() > span.getBegin()) {
            builder.duration(span.getEnd() - span.getBegin());
        }
        if (!span.getParents().isEmpty()) {
            // A Zipkin span takes one parent, so only the first of the span's parents is used.
            builder.parentId(span.getParents().get(0));
        }
        for (Log log : span.logs()) {
            String event = log.getEvent();
            if (Span.CLIENT_SEND.equals(event) || Span.CLIENT_RECV.equals(event)) {
                builder.kind(zipkin2.Span.Kind.CLIENT);
            } else if (Span.SERVER_RECV.equals(event) || Span.SERVER_SEND.equals(event)) {
                // A remote span was joined from a caller and shares the caller's span id, so its
                // server side is flagged shared; otherwise shared stays unset.
                builder.kind(zipkin2.Span.Kind.SERVER).shared(span.isRemote() ? Boolean.TRUE : null);
            } else {
                builder.addAnnotation(log.getTimestamp(), event);
            }
        }
        for (Map.Entry<String, String> tag : span.tags().entrySet()) {
            builder.putTag(tag.getKey(), tag.getValue());
        }
        if (span.getRemoteService() != null || span.getRemoteIp() != null) {
            Endpoint.Builder remote = Endpoint.newBuilder().serviceName(span.getRemoteService()).ip(span.getRemoteIp());
            // Only one to five digits are parsed, so a port such as "abc" or "123456" is left off
            // instead of making parseInt fail.
            if (span.getRemotePort() != null && span.getRemotePort().matches("\\d{1,5}")) {
                remote.port(Integer.parseInt(span.getRemotePort()));
            }
            builder.remoteEndpoint(remote.build());
        }
        return builder.build();
    }

    /**
     * Sends what is queued, then closes the reporter and the sender.
     */
    @Override
    public void destroy() throws LifecycleException {
        try {
            // Flushing comes first, so spans still queued are sent before the reporter is closed.
            if (reporter instanceof Flushable) {
                ((Flushable) reporter).flush();
            }
            if (reporter instanceof Closeable) {
                ((Closeable) reporter).close();
            }
            sender.close();
        } catch (IOException | RuntimeException e) {
            // An IO or runtime failure in any step is wrapped, and the steps after it are skipped.
            throw new LifecycleException("Closing the zipkin reporter failed", e);
        }
    }
}
