package cn.com.drabevia.asdk.sleuth.natives;

import cn.com.drabevia.asdk.sleuth.SpanInjector;

/**
 * Writes a span into a native call's attachments.
 */
public class NativeSpanInjector extends SpanInjector {
}
