/*
 * Abstract decorator base for invokers whose context is a DefaultContext. It wraps an origin
 * invoker through InvokerWrapper and requires subclasses to supply initialization and a tracer.
 */
package cn.com.drabevia.asdk.remoting.protocol.invoker;

import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.sleuth.Tracer;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

/**
 * 基础Invoker
 */
public abstract class BaseInvoker<T, CONTEXT extends DefaultContext> extends InvokerWrapper<T, CONTEXT> {

    /**
     * The logger is named after the concrete subclass, because getClass is resolved at run time.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    public BaseInvoker(Invoker<T, CONTEXT> origin) {
        super(origin);
    }

    /**
     * 初始化Invoker
     */
    abstract public void init() throws RemotingException;

    /**
     * 获取跟踪器
     */
    abstract public Tracer tracer();

}
