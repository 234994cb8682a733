package cn.com.drabevia.asdk.registry.consul.model;

import java.util.List;
import java.util.Map;

/**
 * One HTTP answer as HttpUtil reads it: the header fields by name as the server wrote them (empty
 * when the request failed) and the body decoded as UTF-8 (null when the request failed).
 */
public final class FullHttpResponse {

    private final Map<String, List<String>> headers;

    private final String body;

    public FullHttpResponse(Map<String, List<String>> headers, String body) {
        this.headers = headers;
        this.body = body;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public String getBody() {
        return body;
    }
}
