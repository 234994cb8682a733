package cn.com.drabevia.asdk.sleuth.abus;

import cn.com.drabevia.asdk.sleuth.SpanExtractor;

/**
 * Reads the caller's span from an abus or atg call's attachments.
 */
public class ABusSpanExtractor extends SpanExtractor {

    public ABusSpanExtractor() {
        super("abus", null);
    }
}
