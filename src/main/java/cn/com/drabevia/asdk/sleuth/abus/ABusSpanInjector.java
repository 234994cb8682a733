package cn.com.drabevia.asdk.sleuth.abus;

import cn.com.drabevia.asdk.sleuth.SpanInjector;

/**
 * Writes a span into an abus or atg call's attachments.
 */
public class ABusSpanInjector extends SpanInjector {
}
