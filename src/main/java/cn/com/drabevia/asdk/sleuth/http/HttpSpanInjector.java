package cn.com.drabevia.asdk.sleuth.http;

import cn.com.drabevia.asdk.sleuth.SpanInjector;

/**
 * Writes a span into an http call's headers.
 */
public class HttpSpanInjector extends SpanInjector {
}
