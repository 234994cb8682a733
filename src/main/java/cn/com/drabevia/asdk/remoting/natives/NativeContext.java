/*
 * Context for native calls that keeps its timeout and target URI in the attachment map under fixed
 * keys, so they travel with the context's attachments.
 */
package cn.com.drabevia.asdk.remoting.natives;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.remoting.protocol.invoker.DefaultContext;

import java.util.Map;

public class NativeContext extends DefaultContext {

    private static final String TIMEOUT = "timeout";
    private static final String TARGET = "target";

    public NativeContext(Map<String, String> attachment) {
        super(attachment);
    }

    @Override
    public void setTimeout(long timeout) {
        this.setAttach(TIMEOUT, timeout);
    }

    @Override
    public long getTimeout() {
        // A missing timeout reads as 0; a stored value is the Long boxed by setTimeout.
        return getAttach(TIMEOUT) == null?0L:(Long) getAttach(TIMEOUT);
    }

    @Override
    public URI getTarget() {
        // This returns null until NativeBalanceInvoker has called setTarget.
        return (URI) getAttach(TARGET);
    }

    public void setTarget(URI uri) {
        this.setAttach(TARGET, uri);
    }
}
