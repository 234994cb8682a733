/*
 * Wires span reporting to Zipkin. reporter builds an asynchronous reporter over the sender and
 * sends its accepted and dropped span counts to the span metric reporter. zipkinSpanListener wraps
 * that reporter as the tracer's SpanReporter, so the reporter must be built first. Both share one
 * sender, which the listener closes on destroy.
 */
package cn.com.drabevia.asdk.sleuth.zipkin;

import cn.com.drabevia.asdk.core.sleuth.SpanReporter;
import cn.com.drabevia.asdk.sleuth.metric.SpanMetricReporter;

import java.util.concurrent.TimeUnit;

import zipkin2.Span;
import zipkin2.reporter.AsyncReporter;
import zipkin2.reporter.Reporter;
import zipkin2.reporter.ReporterMetrics;
import zipkin2.reporter.Sender;

/**
 * Builds the reporting chain: the project's spans are turned into Zipkin spans, queued by an
 * asynchronous reporter and sent in batches by the sender.
 */
public class ZipkinAutoConfiguration {

    public Reporter<Span> reporter(SpanMetricReporter spanMetricReporter, ZipkinProperties zipkin, Sender sender) {
        // At most 1000 spans wait in the queue, and a batch goes out after messageTimeout seconds.
        // The encoder from the properties must produce the encoding the sender declares.
        return AsyncReporter.builder(sender).queuedMaxSpans(1000)
                .messageTimeout(zipkin.getMessageTimeout(), TimeUnit.SECONDS)
                .metrics(new MetricsAdapter(spanMetricReporter)).build(zipkin.getEncoder());
    }

    public SpanReporter zipkinSpanListener(Reporter<Span> reporter, EndpointLocator endpointLocator, Sender sender) {
        return new ZipkinSpanReporter(reporter, endpointLocator, sender);
    }

    /**
     * Counts the spans the reporter accepts and drops.
     */
    private static class MetricsAdapter implements ReporterMetrics {

        private final SpanMetricReporter spanMetricReporter;

        MetricsAdapter(SpanMetricReporter spanMetricReporter) {
            this.spanMetricReporter = spanMetricReporter;
        }

        @Override
        public void incrementSpans(int quantity) {
            // Only the accepted and dropped span counts are forwarded; the other metrics are
            // ignored.
            spanMetricReporter.incrementAcceptedSpans(quantity);
        }

        @Override
        public void incrementSpansDropped(int quantity) {
            spanMetricReporter.incrementDroppedSpans(quantity);
        }

        @Override
        public void incrementMessages() {
        }

        @Override
        public void incrementMessagesDropped(Throwable cause) {
        }

        @Override
        public void incrementSpanBytes(int quantity) {
        }

        @Override
        public void incrementMessageBytes(int quantity) {
        }

        @Override
        public void updateQueuedSpans(int update) {
        }

        @Override
        public void updateQueuedBytes(int update) {
        }
    }
}
