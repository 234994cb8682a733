package cn.com.drabevia.asdk.sleuth.http;

import cn.com.drabevia.asdk.sleuth.SpanExtractor;

import java.util.regex.Pattern;

/**
 * Reads the caller's span from an http call's headers; calls to paths matching the skip pattern
 * are not exported.
 */
public class HttpSpanExtractor extends SpanExtractor {

    public HttpSpanExtractor(Pattern skipPattern) {
        super("http", skipPattern);
    }
}
