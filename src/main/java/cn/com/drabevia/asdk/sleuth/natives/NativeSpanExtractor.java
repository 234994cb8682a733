package cn.com.drabevia.asdk.sleuth.natives;

import cn.com.drabevia.asdk.sleuth.SpanExtractor;

/**
 * Reads the caller's span from a native call's attachments.
 */
public class NativeSpanExtractor extends SpanExtractor {

    public NativeSpanExtractor() {
        super("native", null);
    }
}
