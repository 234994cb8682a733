/*
 * Tags tracing spans with request details (URL, host, method and selected headers) under key names
 * read from the abus section of the configured trace keys. The overloads without a span tag
 * through the tracer, while those taking a span tag it directly through tagSpan, which skips null
 * or non-exportable spans. Header tags are added only for header names listed in the
 * configuration.
 */
package cn.com.drabevia.asdk.sleuth.abus;

import cn.com.drabevia.asdk.core.sleuth.Span;
import cn.com.drabevia.asdk.core.sleuth.TraceKeys;
import cn.com.drabevia.asdk.core.sleuth.Tracer;

import java.net.URI;
import java.util.Map;

public class AbusTraceKeysInjector {

  private final Tracer tracer;
  private final TraceKeys traceKeys;

  /**
   * Injector for tagging spans with the configured abus trace keys
   */
  public AbusTraceKeysInjector(Tracer tracer, TraceKeys traceKeys) {
    this.tracer = tracer;
    this.traceKeys = traceKeys;
  }

  public void addTags(String url, String host, String method) {
    tracer.addTag(traceKeys.getAbus().getUrl(), url);
    tracer.addTag(traceKeys.getAbus().getHost(), host);
    tracer.addTag(traceKeys.getAbus().getMethod(), method);
  }

  public void addTags(Span span, String url, String host,String method) {
    tagSpan(span, traceKeys.getAbus().getUrl(), url);
    tagSpan(span, traceKeys.getAbus().getHost(), host);
    tagSpan(span, traceKeys.getAbus().getMethod(), method);
  }

  /**
   * The host comes from URI.getHost(), which is null for URIs without a host part.
   */
  public void addTags(Span span, URI uri,String method) {
    addTags(span, uri.toString(), uri.getHost(), method);
  }

  public void addTags(String url,String host,String method, Map<String, String> headers) {
    addTags(url, host, method);
    addTagsFromHeaders(headers);
  }

  public void tagSpan(Span span, String tagKey, String tagValue) {
    if (span != null && span.isExportable()) {
      span.tag(tagKey, tagValue);
    }
  }

  /**
   * A configured header that is absent from the map produces no tag.
   */
  private void addTagsFromHeaders(Map<String, String> headers) {
    for (String name : traceKeys.getAbus().getHeaders()) {
      String value = headers.get(name);
      if (value != null) {
        addTagForEntry(name, value);
      }
    }
  }

  private void addTagForEntry(String name, String value) {
    // For example, with a prefix of "req." and header name "X-Id", the key becomes "req.x-id".
    String key = traceKeys.getAbus().getPrefix() + name.toLowerCase();
    tracer.addTag(key, value);
  }
}
