/*
 * Gives typed accessors for an HTTP call over the attachment-backed context of DefaultContext.
 * Each setter stores its value under a fixed string key through setAttach, and each getter reads
 * it back with getAttach and a cast. A value of another type stored under the same key would
 * therefore fail at the cast. The timeout, method and charset getters supply defaults when nothing
 * was set, while target, handler and metadata return null.
 */
package cn.com.drabevia.asdk.remoting.web;

import cn.com.drabevia.asdk.http.client.feign.RequestHandlerFactory;
import cn.com.drabevia.asdk.remoting.protocol.invoker.DefaultContext;
import cn.com.drabevia.asdk.remoting.web.client.HttpInvokeMetadata;
import cn.com.drabevia.asdk.remoting.web.invoker.Target;

import java.util.Map;

public class HttpContext extends DefaultContext {

    private static final String TIMEOUT   = "timeout";
    private static final String CHARSET   = "charset";
    private static final String TARGET    = "target";
    private static final String HANDLER   = "requestHandler";
    private static final String METHOD    = "method";
    private static final String INVOKEMETADATA    = "HttpInvokeMetadata";

    public HttpContext(Map<String, String> attachment) {
        super(attachment);
    }

    @Override
    public void setTimeout(long timeout) {
        setAttach(TIMEOUT, timeout);
    }

    @Override
    public long getTimeout() {
        // Returns 0 when unset; setTimeout stores a boxed Long, so setTimeout(3000) reads back as
        // 3000.
        return getAttach(TIMEOUT) == null ? 0 : (Long) getAttach(TIMEOUT);
    }

    public void setCharset(String charset) {
        setAttach(CHARSET,charset);
    }

    public void setMethod(String method) {
       setAttach(METHOD,method);
    }


    public String getMethod() {
        // Falls back to GET when no method was set.
        return (String) (getAttach(METHOD) == null?"GET":getAttach(METHOD));
    }

    public String getCharset() {
        // Falls back to utf8 when no charset was set.
        return (String) (getAttach(CHARSET) == null?"utf8":getAttach(CHARSET));
    }

    public void setTarget(Target target) {
        setAttach(TARGET, target);
    }

    @Override
    public Target getTarget() {
        return (Target) getAttach(TARGET);
    }

    public void setHandler(RequestHandlerFactory.RequestHandler<?> handler) {
        setAttach(HANDLER, handler);
    }

    public RequestHandlerFactory.RequestHandler<?> getHandler() {
        return (RequestHandlerFactory.RequestHandler<?>) getAttach(HANDLER);
    }

    public void setHttpInvokeMetadata(HttpInvokeMetadata metadata)
    {
        setAttach(INVOKEMETADATA,metadata);
    }
    public HttpInvokeMetadata getHttpInvokeMetadata()
    {
        return (HttpInvokeMetadata) getAttach(INVOKEMETADATA);
    }
}
