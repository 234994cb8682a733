/*
 * Sends an invocation through a load balancer with retries. invoke builds a routing key, takes the
 * balancer, retry policy, back-off and template from the meta object, and runs one attempt per
 * callback. Each attempt picks a server, records its address in the context, marks it in the
 * recycler and executes the request. Synchronous results are released and checked at once; for
 * asynchronous results, callers get one holder result stored in the retry context, which
 * AsyncRetryFuture fills when the real future completes, retrying there if the retrier allows. The
 * thread-local BalanceContext is cleared after every attempt.
 */
package cn.com.drabevia.asdk.remoting.protocol.invoker.loadbalancer;

import cn.com.drabevia.asdk.common.ServiceLoader;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.common.exception.SDKErrorCode;
import cn.com.drabevia.asdk.common.future.IFuture;
import cn.com.drabevia.asdk.common.future.IFutureListener;
import cn.com.drabevia.asdk.common.registry.Identifys;
import org.springframework.util.Assert;
import cn.com.drabevia.asdk.common.spring.util.ReflectionUtils;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.remoting.loadbalance.BalanceInvoker;
import cn.com.drabevia.asdk.core.remoting.loadbalance.ILoadBalancerMeta;
import cn.com.drabevia.asdk.core.remoting.loadbalance.InterceptorRetryPolicy;
import cn.com.drabevia.asdk.core.remoting.loadbalance.LoadBalanceClient;
import cn.com.drabevia.asdk.core.remoting.loadbalance.LoadBalancedRetryContext;
import cn.com.drabevia.asdk.core.remoting.loadbalance.LoadBalancedRetryPolicy;
import cn.com.drabevia.asdk.core.remoting.loadbalance.LoadBalancedRetryPolicyFactory;
import cn.com.drabevia.asdk.core.remoting.loadbalance.ServerInstance;
import cn.com.drabevia.asdk.core.remoting.result.AsyncResult;
import cn.com.drabevia.asdk.remoting.ConsumerContext;
import cn.com.drabevia.asdk.remoting.loadbalance.InstanceAliveChecker;
import cn.com.drabevia.asdk.remoting.protocol.invoker.DefaultContext;
import cn.com.drabevia.asdk.remoting.protocol.invoker.consumer.RecycleCallback;
import cn.com.drabevia.asdk.remoting.protocol.invoker.consumer.Recycler;
import cn.com.drabevia.asdk.retry.RetryCallback;
import cn.com.drabevia.asdk.retry.RetryContext;
import cn.com.drabevia.asdk.retry.RetryException;
import cn.com.drabevia.asdk.retry.backoff.BackOffPolicy;
import cn.com.drabevia.asdk.retry.backoff.NoBackOffPolicy;
import cn.com.drabevia.asdk.retry.support.ThreadLocalRetryTemplete;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;

public class RetryLoadBalanceInvoker<T, CONTEXT extends DefaultContext, SERVER extends ServerInstance>
        implements RecycleCallback {

    /**
     * Retry-context attribute key for the holder result that an asynchronous caller keeps across
     * all attempts.
     */
    private static final String RETRY_HOLDER = "retry_holder";
    private static final Logger logger = LoggerFactory.getLogger(RetryLoadBalanceInvoker.class);
    private final ILoadBalancerMeta<T, SERVER> meta;
    private final BalanceInvoker<T, SERVER> balanceInvoker;
    private final Invoker<T, CONTEXT> invoker;
    private Recycler recycler;
    /**
     * Resolved once per invoker. It may be null, which the failure handling in invoke checks for.
     */
    private RetryLoadBalanceInvokeCustomizeExceptionHandler customExceptionHandler = ServiceLoader.getServiceLoader(RetryLoadBalanceInvokeCustomizeExceptionHandler.class).getAdaptiveService();

    public RetryLoadBalanceInvoker(BalanceInvoker<T, SERVER> balanceInvoker, Invoker<T, CONTEXT> invoker,
                                   ILoadBalancerMeta<T, SERVER> meta) {
        Assert.notNull(meta, "loadBalance meta is null");
        this.balanceInvoker = balanceInvoker;
        this.invoker = invoker;
        this.meta = meta;
        // The recycler is given this invoker as its RecycleCallback, so onRecycle below receives
        // its callbacks.
        this.recycler = new Recycler(this);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Result invoke(final Invocation invocation, final CONTEXT ctx) throws RemotingException {
        final String scenariosCode = invocation.getScenario();
        final String scenariosVersion = invocation.getScenarioVersion();
        final String service = invocation.getService();
        final String version = invocation.getVersion();
        String physicalGroup = ctx.getPhysicalGroup();
        // A group-specific identifier is used only when the context names a physical group;
        // otherwise the plain scenarios key is built from the same four parts.
        final String key = StringUtils.isNotBlank(physicalGroup) ?
                Identifys.toIdentify(service, version, scenariosCode, scenariosVersion, physicalGroup) :
                StringUtils.toBuildScenariosKey(service, version, scenariosCode, scenariosVersion);
        final LoadBalanceClient<Result, SERVER> loadBalanceClient = (LoadBalanceClient) meta.getLoadBalance().get();
        // A new retry policy is created on every invoke, bound to this key, balancer client and
        // context.
        LoadBalancedRetryPolicy retryPolicy = meta.getLbRetryPolicyFactory().get().create(key, loadBalanceClient, ctx);
        // A template supplied by meta is shared, and the setters below reconfigure it on every
        // invoke, so its back-off and retry policy reflect the latest call.
        ThreadLocalRetryTemplete template = meta.getRetryTemplate() == null ? new ThreadLocalRetryTemplete()
                : meta.getRetryTemplate();
        BackOffPolicy backOffPolicy = meta.getBackOffPolicyFactory().get().createBackOffPolicy(key);
        template.setBackOffPolicy(backOffPolicy == null ? new NoBackOffPolicy() : backOffPolicy);
        template.setThrowLastExceptionOnExhausted(true);
        template.setRetryPolicy(new InterceptorRetryPolicy<>(invocation, retryPolicy, loadBalanceClient, key, ctx));
        // Pins the requested instance before the first attempt. It is repeated inside each attempt
        // because the finally block clears BalanceContext.
        strictTarget(ctx);
        try {
            // The second execute argument, ctx.isAsync(), passes the call's async flag to the
            // template.
            return template.execute(new RetryCallback<Result, RemotingException>() {

                @Override
                public Result doWithRetry(RetryContext context) throws RemotingException {
                    strictTarget(ctx);
                    SERVER serviceInstance = null;
                    // A load-balanced retry context may already carry a server chosen by the retry
                    // policy. Otherwise the balancer chooses by key, and if no server is found the
                    // attempt fails with SDK1541.
                    if (context instanceof LoadBalancedRetryContext) {
                        LoadBalancedRetryContext lbContext = (LoadBalancedRetryContext) context;
                        serviceInstance = (SERVER) lbContext.getServiceInstance();
                    }
                    if (serviceInstance == null) {
                        serviceInstance = loadBalanceClient.choose(key);
                    }
                    if (serviceInstance == null) {
                        throw buildException(SDKErrorCode.SDK1541, service, version, scenariosCode, scenariosVersion);
                    }
                    // Remote host and port are overwritten on every attempt, so after retries the
                    // context shows the last target tried.
                    ctx.setRemoteIp(serviceInstance.uri().getHost());
                    ctx.setRemotePort(String.valueOf(serviceInstance.uri().getPort()));
                    // Every mark is matched by one release: the synchronous branch, the async
                    // listener, or the finally block when no response was produced.
                    recycler.mark(serviceInstance);
                    if (logger.isInfoEnabled()) {
                        logger.info(key + " is going to send a request using target[" + serviceInstance.uri().toProtocolKey()
                                + "], request id \"" + ctx.getUUID() + "\"");
                    }
                    recycler.onRecycle(serviceInstance);
                    Result response = null;
                    try {
                        // 使用负载均衡方式发送请求
                        ctx.addTrace("Balance send");
                        // createRequest is called for every attempt, with the same invocation and
                        // context.
                        response = loadBalanceClient.execute(key, serviceInstance,
                                meta.getRequestFactory().createRequest(balanceInvoker, invoker, invocation, ctx, loadBalanceClient));
                        if (response instanceof AsyncResult) {
                            // 异步会Release
                            final SERVER server = serviceInstance;
                            ((AsyncResult) response).addListener(new IFutureListener() {

                                @Override
                                public void operationCompleted(IFuture future) throws Exception {
                                    // The server is released only when the real future finishes,
                                    // and is passed to the alive checker if that future carries an
                                    // exception.
                                    recycler.release(server);
                                    disableIfNecessary(server, (Result) future);
                                }

                            });
                            // The first attempt clones its async result into RETRY_HOLDER under
                            // the id "retry-" plus the request UUID. Later attempts reuse that
                            // holder, so the caller sees one result across retries, while an
                            // AsyncRetryFuture on each real result copies its outcome into the
                            // holder.
                            AsyncResult old = (AsyncResult) response;
                            response = (Result) context.getAttribute(RETRY_HOLDER);
                            if (response == null) {
                                context.setAttribute(RETRY_HOLDER,
                                        old.clone("retry-" + ctx.getUUID(), 0L));
                                response = (Result) context.getAttribute(RETRY_HOLDER);
                                ((AsyncResult) response).addListener(new IFutureListener() {

                                    @Override
                                    public void operationCompleted(IFuture future) throws Exception {
                                        // Closes the retrier when the holder completes. This
                                        // listener is added only when the holder is first created,
                                        // so it is registered once per invoke.
                                        RetryContext.Retrier<T, Throwable> retry = (RetryContext.Retrier<T, Throwable>) context
                                                .Retrier();
                                        if (retry != null) {
                                            retry.close();
                                        }
                                    }

                                });
                            }
                            // Wrapper AsyncRetryFuture
                            old.addListener(new AsyncRetryFuture((AsyncResult) response, context, ctx));
                        } else {
                            // Synchronous path: release the server, check it for disabling, close
                            // the retrier, then wrap any carried exception so the catch below
                            // handles it like other call failures.
                            recycler.release(serviceInstance);
                            disableIfNecessary(serviceInstance, response);
                            if ((RetryContext.Retrier) context.Retrier() != null) {
                                (context.Retrier()).close();
                            }
                            if (response.hasException()) {
                                throw new UndeclaredThrowableException(response.getException());
                            }
                        }
                    } catch (IOException e) {
                        // An I/O failure may disable the instance, and is then rethrown as a
                        // RetryableException wrapping the IOException.
                        InstanceAliveChecker.disableIfNecessary(serviceInstance, e);
                        throw new RetryableException(false, true, e);
                    } catch (UndeclaredThrowableException e) {
                        // The flag separates the handler's own RetryableException, which is
                        // rethrown, from any other exception raised while handling. The latter is
                        // logged, and the default unwrapping below takes over.
                        boolean customHandleSuccess = false;
                        try {
                            if (null != customExceptionHandler && customExceptionHandler.shouldCustomizeHandle(e)) {
                                RetryableException retryException = customExceptionHandler.handleExceptionInRetryLoadBalanceInvokeProcession(e, serviceInstance);
                                customHandleSuccess = true;
                                throw retryException;
                            }

                        } catch (Exception customProcessException) {
                            if (customHandleSuccess && customProcessException instanceof RetryableException) {
                                throw (RetryableException) customProcessException;
                            }
                            logger.warn("自定义异常处理失败,原因[" + customProcessException.getMessage() + "]");
                        }
                        // 只有业务异常才继续重试
                        Throwable throwable = ReflectionUtils.unwrpException(e);
                        // Default path: unwrap the cause and let the alive checker decide on
                        // disabling. Remoting, runtime and error types are rethrown unchanged; any
                        // other checked throwable becomes a RetryException.
                        InstanceAliveChecker.disableIfNecessary(serviceInstance, throwable);
                        if (throwable instanceof RemotingException) {
                            throw (RemotingException) throwable;
                        }
                        if (throwable instanceof RuntimeException) {
                            throw (RuntimeException) throwable;
                        }
                        if (throwable instanceof Error) {
                            throw (Error) throwable;
                        } else {
                            throw new RetryException("Retry in exception", throwable);
                        }
                    } finally {
                        // response is still null only when the attempt threw before a result was
                        // assigned, so the server marked above is released here. Non-null
                        // responses were already released on their own path.
                        if (response == null) {
                            recycler.release(serviceInstance);
                        }
                        // Clears the thread-local target after each attempt, which is why
                        // strictTarget runs again at the start of the next one.
                        BalanceContext.clean();
                    }
                    return response;
                }
            }, ctx.isAsync());
        } catch (RetryException e) {
            // The template reports failure as a RetryException. Its cause is rethrown by type, as
            // in the callback, and anything else is wrapped in a RemotingException.
            Throwable throwable = e.getCause();
            if (throwable instanceof RemotingException) {
                throw (RemotingException) throwable;
            }
            if (throwable instanceof RuntimeException) {
                throw (RuntimeException) throwable;
            }
            if (throwable instanceof Error) {
                throw (Error) throwable;
            }
            throw new RemotingException(e);
        }
    }

    /**
     * Acts only when the context names an instance id: it resets BalanceContext and sets that id
     * as the target. Otherwise BalanceContext is left unchanged.
     */
    private void strictTarget(CONTEXT ctx) {
        if (StringUtils.isNotBlank(ctx.getInstanceId())) {
            BalanceContext.reset();
            BalanceContext.getInstance().setTargetInstance(ctx.getInstanceId());
        }
    }

    /**
     * The result must be non-null; only results carrying an exception reach the alive checker.
     */
    private void disableIfNecessary(SERVER server, Result future) {
        if (future.hasException()) {
            InstanceAliveChecker.disableIfNecessary(server, future.getException());
        }
    }

    /**
     * Listener on one attempt's real async result. It either copies the outcome into the shared
     * holder or, when the failure is registered as retryable, retries through the retry context's
     * retrier.
     */
    private static class AsyncRetryFuture implements IFutureListener {

        private final AsyncResult sharedResult;
        private final RetryContext context;
        private final IContext iContext;

        public AsyncRetryFuture(AsyncResult result, RetryContext context, IContext iContext) {
            this.sharedResult = result;
            this.context = context;
            this.iContext = iContext;
        }

        @Override
        public void operationCompleted(IFuture ifuture) throws Exception {
            // 重试在异步线程中运行，这里重新设置上下文， 触发事件需要用到此上文内容
            ConsumerContext.getContext().setConsuemrContext(iContext);
            AsyncResult result = (AsyncResult) ifuture;
            RetryContext.Retrier<Result, Throwable> retrier = context.Retrier();
            if (result.hasException()) {
                try {
                    // registerThrowable decides whether another attempt is allowed; only a true
                    // result leads to doRetry.
                    boolean canNext = retrier.registerThrowable(result.getException());
                    if (canNext) {
                        // 异常重试
                        Result ret = retrier.doRetry();
                        // Only a non-async retry result is copied into the holder here; an async
                        // one is not handled by this listener.
                        if (!(ret instanceof AsyncResult)) {
                            sharedResult.setAttachments(ret.getAttachments());
                            sharedResult.setInlines(ret.getInline());
                            if (ret.hasException()) {
                                sharedResult.setException(ret.getException());
                            } else {
                                sharedResult.setValue(ret.getValue());
                            }
                        }
                    } else {
                        // 不可再重试
                        sharedResult.setAttachments(result.getAttachments());
                        sharedResult.setInlines(result.getInline());
                        sharedResult.setException(result.getException());
                    }
                } catch (Throwable e) {
                    sharedResult.setAttachments(result.getAttachments());
                    sharedResult.setInlines(result.getInline());
                    sharedResult.setException(e);
                }
            } else {
                // 不进入重试过程，直接传递数据
                sharedResult.setAttachments(result.getAttachments());
                sharedResult.setInlines(result.getInline());
                sharedResult.setValue(result.getValue());
            }
        }

    }

    /**
     * The message is the error text followed by a bracketed note built from the four scenario
     * parts, as in "message [ note ]".
     */
    protected RemotingException buildException(SDKErrorCode error, String service, String version, String scenariosCode,
                                               String scenariosVesion) {
        StringBuilder builder = new StringBuilder(64);
        builder.append(error.getMessage());
        builder.append(" [ ").append(StringUtils.toBuildNote(service, version, scenariosCode, scenariosVesion))
                .append(" ]");
        return new RemotingException(error, builder.toString());
    }

    @Override
    public void onRecycle(Object obj) {
        // The cast assumes the recycler passes back ServerInstance objects. The callback only logs
        // when info is enabled.
        ServerInstance instance = (ServerInstance) obj;
        if (logger.isInfoEnabled()) {
            logger.info("The remote target[" + instance.uri().toProtocolKey() + "] has been recycled");
        }
    }

}
