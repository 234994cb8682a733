package cn.com.drabevia.asdk.core.sleuth.future;

import cn.com.drabevia.asdk.common.future.IFuture;
import cn.com.drabevia.asdk.common.future.IFutureListener;
import cn.com.drabevia.asdk.core.sleuth.ExceptionMessageErrorParser;
import cn.com.drabevia.asdk.core.sleuth.Span;
import cn.com.drabevia.asdk.core.sleuth.Tracer;
import cn.com.drabevia.asdk.remoting.protocol.invoker.DefaultContext;

/**
 * Closes a consumer's client span when its asynchronous call completes, on the completing thread.
 */
public class AsyncSpanListener<CONTEXT extends DefaultContext> implements IFutureListener {

    private final Tracer tracer;
    private final Span span;
    private final CONTEXT ctx;

    public AsyncSpanListener(Tracer tracer, Span span, CONTEXT ctx) {
        this.tracer = tracer;
        this.span = span;
        this.ctx = ctx;
    }

    @Override
    public void operationCompleted(IFuture future) throws Exception {
        if (!future.isSuccess()) {
            new ExceptionMessageErrorParser().parseErrorTags(span, future.cause());
        }
        span.setRemoteEndPoint(ctx.getService(), ctx.getRemoteIp(), ctx.getRemotePort());
        span.logEvent(Span.CLIENT_RECV);
        closeOnThisThread(tracer, span, span);
    }

    /**
     * Closes the span as the current one and then gives the thread back its own current span.
     */
    static void closeOnThisThread(Tracer tracer, Span current, Span span) {
        Span own = tracer.getCurrentSpan();
        tracer.setCurrentSpan(current);
        try {
            tracer.close(span);
        } finally {
            tracer.setCurrentSpan(own);
        }
    }
}
