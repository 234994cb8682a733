package cn.com.drabevia.asdk.core.sleuth.future;

import cn.com.drabevia.asdk.common.future.IFuture;
import cn.com.drabevia.asdk.common.future.IFutureListener;
import cn.com.drabevia.asdk.core.sleuth.ExceptionMessageErrorParser;
import cn.com.drabevia.asdk.core.sleuth.Span;
import cn.com.drabevia.asdk.core.sleuth.SsLogSetter;
import cn.com.drabevia.asdk.core.sleuth.Tracer;

/**
 * Finishes a provider's server span when its asynchronous call completes: a span joined from the
 * caller is reported at once, then the span is closed as it was current when the call began.
 */
public class ProviderAsynSpanListener implements IFutureListener {

    private final Tracer tracer;
    private final Span spanFromRequest;
    private final Span currentSpan;

    public ProviderAsynSpanListener(Tracer tracer, Span spanFromRequest, Span currentSpan) {
        this.tracer = tracer;
        this.spanFromRequest = spanFromRequest;
        this.currentSpan = currentSpan;
    }

    @Override
    public void operationCompleted(IFuture future) throws Exception {
        if (spanFromRequest == null) {
            return;
        }
        if (!future.isSuccess()) {
            new ExceptionMessageErrorParser().parseErrorTags(spanFromRequest, future.cause());
        }
        if (spanFromRequest.isRemote()) {
            spanFromRequest.stop();
            SsLogSetter.annotateWithServerSendIfLogIsNotAlreadyPresent(spanFromRequest);
            tracer.getSpanReporter().report(spanFromRequest);
        } else {
            SsLogSetter.annotateWithServerSendIfLogIsNotAlreadyPresent(spanFromRequest);
        }
        AsyncSpanListener.closeOnThisThread(tracer, currentSpan, spanFromRequest);
    }
}
