/*
 * Context base that records a start time when the object is built and requires subclasses to
 * supply the target object.
 */
package cn.com.drabevia.asdk.remoting.protocol.invoker;

import java.util.Map;

/**
 * SDK默认请求上下文
 *
 */
public abstract class DefaultContext extends AbstractContext {

    private long startTime = System.currentTimeMillis();

    public DefaultContext(Map<String, String> attachment) {
        super(attachment);
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    /**
     * 上下文目标对象
     */
    abstract public Object getTarget();


}
