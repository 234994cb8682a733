/*
 * Adds the "ss" log event to a span unless it already has one, so finishing a server span more
 * than once leaves a single server-send mark; a null span is ignored.
 */
package cn.com.drabevia.asdk.core.sleuth;

/**
 * Marks the server-send point of a server span.
 */
public final class SsLogSetter {

    private SsLogSetter() {
    }

    public static void annotateWithServerSendIfLogIsNotAlreadyPresent(Span span) {
        if (span == null) {
            return;
        }
        for (Log log : span.logs()) {
            if (Span.SERVER_SEND.equals(log.getEvent())) {
                return;
            }
        }
        span.logEvent(Span.SERVER_SEND);
    }
}
