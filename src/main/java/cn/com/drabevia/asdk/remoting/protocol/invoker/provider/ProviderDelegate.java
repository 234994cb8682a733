/*
 * Picks a feature delegate at construction: FullFeatureProviderDelegete when RunningMode is FULL,
 * otherwise RpcProviderDelegate. It gives that delegate backInvoker, which calls back into the
 * subclass's _invoke. invoke wraps the call in tracing: it gets the request span from the
 * subclass, forwards through the delegate, then tags errors and closes the span for synchronous
 * results or attaches a listener for asynchronous ones. The tracing thread state is cleared in all
 * cases. init, setDiscovery, setHealthIndicator and tracer all pass straight through to the chosen
 * delegate.
 */
package cn.com.drabevia.asdk.remoting.protocol.invoker.provider;

import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.RunningMode;
import cn.com.drabevia.asdk.core.registry.DiscoveryClient;
import cn.com.drabevia.asdk.core.registry.health.HealthIndicator;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.Protocol;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.remoting.result.AsyncResult;
import cn.com.drabevia.asdk.core.sleuth.ExceptionMessageErrorParser;
import cn.com.drabevia.asdk.core.sleuth.Span;
import cn.com.drabevia.asdk.core.sleuth.SsLogSetter;
import cn.com.drabevia.asdk.core.sleuth.Tracer;
import cn.com.drabevia.asdk.core.sleuth.future.ProviderAsynSpanListener;
import cn.com.drabevia.asdk.remoting.protocol.invoker.BaseInvoker;
import cn.com.drabevia.asdk.remoting.protocol.invoker.DefaultContext;
import cn.com.drabevia.asdk.remoting.protocol.invoker.DelegateInvoker;
import cn.com.drabevia.asdk.remoting.protocol.invoker.InvokerWrapper;

/**
 * 根据运行模式选择全特性代理或RPC代理，并在调用前后处理链路追踪
 *
 * @param <T>
 * @param <CONTEXT>
 */
public abstract class ProviderDelegate<T, CONTEXT extends DefaultContext> extends BaseInvoker<T, CONTEXT> {

    protected final IDataManager dataManager;
    protected final DiscoveryClient discoveryClient;

    private final DelegateInvoker<T, CONTEXT> target;
    private final Protocol<CONTEXT> protocol;
    /**
     * 只回调注册接口中覆盖的业务方法
     */
    private Invoker<T, CONTEXT> backInvoker = new InvokerWrapper<T, CONTEXT>(this) {
        // Sends the chosen delegate's forwarded call into the subclass's business code.
        @Override
        public Result invoke(Invocation invocation, CONTEXT ctx) throws RemotingException {
            return ProviderDelegate.this._invoke(invocation, ctx);
        }
    };

    public ProviderDelegate(Protocol<CONTEXT> protocol, Invoker<T, CONTEXT> goalInvoker, IDataManager _dataManager, DiscoveryClient _discoveryClient) {
        super(goalInvoker);
        this.dataManager = _dataManager;
        this.discoveryClient = _discoveryClient;
        this.protocol = protocol;
        // Must come after the fields above are set, since the chosen delegate is built from
        // protocol, dataManager and discoveryClient. backInvoker is already non-null here because
        // field initializers run before the constructor body.
        target = forFeatureDelegate();
    }

    @Override
    public final void init() throws RemotingException {
        target.init();
    }

    /**
     * 全特性代理还是RPC代理
     *
     * @return
     */
    private DelegateInvoker<T, CONTEXT> forFeatureDelegate() {
        // The mode is read once, here, so a delegate keeps its type for its whole life.
        if (RunningMode.current() == RunningMode.FULL) {
            return new FullFeatureProviderDelegete<T, CONTEXT>(protocol, backInvoker, dataManager, discoveryClient);
        } else {
            return new RpcProviderDelegate<T, CONTEXT>(protocol, backInvoker, dataManager, discoveryClient);
        }
    }

    /**
     * 设置发现者
     *
     * @param _discoveryClient
     */
    public void setDiscovery(final DiscoveryClient _discoveryClient) {
        target.setDiscovery(_discoveryClient);
    }

    /**
     * 业务调用，转发给代理并记录链路追踪信息
     */
    @Override
    public final Result invoke(Invocation invocation,CONTEXT ctx) throws RemotingException {
        // Tracing work happens only when the delegate has a tracer; otherwise the span stays null.
        Span spanFromRequest = null; 
        if(target.tracer() != null){
            spanFromRequest = getSpanParameters(invocation,ctx);
            target.combinationTrace(invocation, false); 
        }  
        Result result = null; 
        try {
            result = forward(invocation,ctx);
            
            if(target.tracer() != null){
                // For asynchronous results, closing the span is left to the listener, which gets
                // both the request span and the tracer's current span.
                if (result instanceof AsyncResult) {
                    ((AsyncResult) result).addListener(new ProviderAsynSpanListener(target.tracer(), spanFromRequest, target.tracer().getCurrentSpan()));
                } else {
                    // For a synchronous result that carries an exception, the span is tagged with
                    // it before being closed.
                    if (result.hasException()) {                       
                        new ExceptionMessageErrorParser().parseErrorTags(spanFromRequest, result.getException());
                    }                   
                    detachOrCloseSpans(spanFromRequest);
                }
            }
        } catch (Exception e) {
            // result is still null only when forward threw, so error tagging and closing happen
            // once, on the forward failure.
            if (result == null) { 
                new ExceptionMessageErrorParser().parseErrorTags(spanFromRequest, e);
                // When the tracer is null, spanFromRequest is null, so detachOrCloseSpans returns
                // at its null check without touching the tracer.
                detachOrCloseSpans(spanFromRequest);
            }
            // Rethrowing the caught Exception compiles because the try body only throws
            // RemotingException or unchecked exceptions.
            throw e;
        } finally {
            // 清空本地额外变量         
            if(target.tracer() != null && target.tracer().isTracing()){
                // Runs on success and on failure, so no span is left on the thread after the call.
                target.tracer().removeSpan();
            }           
        }
        // Reached only when no exception escaped; it marks the result with this provider's host.
        result.getAttachments().put("sdk_server_ip", getURI().getHost());
        return result;
    }
     
    private void detachOrCloseSpans(Span spanFromRequest) {
        Span parentSpan = spanFromRequest;
        if (parentSpan != null) {
            recordParentSpan(parentSpan);
            // The span is closed only while the tracer is tracing; otherwise it is annotated and,
            // if remote, reported, but not closed.
            if (target.tracer().isTracing()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Closing the " + "span " + parentSpan + " since the response was successful");
                }
                target.tracer().close(parentSpan);
            }
        }
    }

    private void recordParentSpan(Span parentSpan) {
        if (parentSpan == null) {
            return;
        }
        // A remote parent span is stopped, annotated with server send if that log is missing, and
        // reported. A local span is only annotated.
        if (parentSpan.isRemote()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Trying to send the parent span " + parentSpan + " to Zipkin");
            }
            parentSpan.stop();
            SsLogSetter.annotateWithServerSendIfLogIsNotAlreadyPresent(parentSpan);
            target.tracer().getSpanReporter().report(parentSpan);
        } else {
            SsLogSetter.annotateWithServerSendIfLogIsNotAlreadyPresent(parentSpan);
        }
    }

    
    private Result forward(Invocation invocation,CONTEXT ctx) throws RemotingException {
        return target.invoke(invocation,ctx);
    }

    /**
     * The business call that subclasses implement; it is reached through backInvoker once the
     * chosen delegate forwards.
     */
    protected abstract Result _invoke(Invocation invocation,CONTEXT ctx) throws RemotingException;

    /**
     * Subclasses extract the request span; returning null skips all span handling in invoke.
     */
    protected abstract Span getSpanParameters(Invocation invocation,IContext request);

    @Override
    public Protocol<CONTEXT> protocol() {
        return protocol;
    }
    
    public void setHealthIndicator(HealthIndicator healthIndicator){
        target.setHealthIndicator(healthIndicator);
    }

    @Override
    public Tracer tracer() {
        // Returns null while target is not yet assigned.
        return target == null ? null : target.tracer();
    }
}
