/*
 * An abstract consumer-side invoker. On init it picks a concrete delegate according to the running
 * mode and then forwards every invocation to that delegate. Around each call it fills request
 * attachments, runs the subclass prepare hook, and opens and closes a tracing span. Subclasses
 * supply the context factory and the span builder. The delegate must be created by init before
 * invoke is called, because invoke reads the delegate's tracer directly.
 */
package cn.com.drabevia.asdk.remoting.protocol.invoker.consumer;

import cn.com.drabevia.asdk.common.Environments;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.RunningMode;
import cn.com.drabevia.asdk.core.registry.DiscoveryClient;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.remoting.loadbalance.BalanceInvoker;
import cn.com.drabevia.asdk.core.remoting.loadbalance.IServerTransfer;
import cn.com.drabevia.asdk.core.remoting.loadbalance.ServerInstance;
import cn.com.drabevia.asdk.core.remoting.result.AsyncResult;
import cn.com.drabevia.asdk.core.sleuth.ExceptionMessageErrorParser;
import cn.com.drabevia.asdk.core.sleuth.Span;
import cn.com.drabevia.asdk.core.sleuth.Tracer;
import cn.com.drabevia.asdk.core.sleuth.future.AsyncSpanListener;
import cn.com.drabevia.asdk.remoting.ConsumerContext;
import cn.com.drabevia.asdk.remoting.protocol.invoker.BaseInvoker;
import cn.com.drabevia.asdk.remoting.protocol.invoker.DefaultContext;
import cn.com.drabevia.asdk.remoting.protocol.invoker.DelegateInvoker;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

/**
 * Consumer模式拆分，抽象基础逻辑代理类
 */
public abstract class ConsumerDelegate<T, CONTEXT extends DefaultContext, SERVER extends ServerInstance>
		extends BaseInvoker<T, CONTEXT>
		implements IServerTransfer {
	private static final Logger static_logger = LoggerFactory.getLogger(ConsumerDelegate.class);

	protected final Invoker<T, CONTEXT> invoker;
	protected final BalanceInvoker<T, SERVER> balanceInvoker;
	protected final IDataManager dataManager;
	protected final DiscoveryClient discoveryClient;

	/**
	 * 实际委派的Invoker
	 */
	private volatile DelegateInvoker<T, CONTEXT> target;

	/**
	 * 初始化Mask实例
	 */
	private static <T, CONTEXT extends DefaultContext> Invoker<T, CONTEXT> initMask(Invoker<T, CONTEXT> invoker) {
		// Masking is turned on by the environment setting asdk.mask; when the setting is absent it
		// defaults to "false".
		String mask = Environments.getEnv("asdk.mask", "false");
		try {
			// Only a case-insensitive "true" wraps the invoker; any other value, such as "yes",
			// returns it unchanged.
			if (!"true".equalsIgnoreCase(mask))
				return invoker;
			return new MaskInvoker<T, CONTEXT>(invoker);
		} catch (Exception e) {
			// If building the mask wrapper fails, the plain invoker is used so that construction
			// never fails because of masking.
			return invoker;
		}
	}

	public ConsumerDelegate(Invoker<T, CONTEXT> invoker, BalanceInvoker<T, SERVER> balanceInvoker,
			IDataManager manager, DiscoveryClient discovery) {
		super(invoker);
		this.invoker = invoker;
		this.balanceInvoker = balanceInvoker;
		this.dataManager = manager;
		this.discoveryClient = discovery;
	}

	/**
	 * Synchronized, so concurrent callers build only one delegate; later calls return early once
	 * it exists.
	 */
	@Override
	public synchronized void init() throws RemotingException {
		if (target != null)
			return;
		
		// FULL mode gets the full-feature delegate and every other mode gets the RPC delegate;
		// both receive this object as their parent.
		if (RunningMode.current() == RunningMode.FULL) {
			target = new FullFeatureConsumerDelegate<T, CONTEXT, SERVER>(invoker, balanceInvoker, dataManager, discoveryClient, this);
		} else {
			target = new RpcConsumerDelegate<T, CONTEXT, SERVER>(invoker, balanceInvoker, dataManager, discoveryClient, this);
		}

		//初始化
		try {
			target.init();
		} catch (RemotingException | RuntimeException e) {
			// Clearing the field lets a later init call retry, instead of returning early with a
			// half-initialised delegate.
			target = null;
			throw e;
		}
	}

	/**
	 * Final, so the order stays fixed: attachments, then prepare, then span creation, then
	 * _doInvoke, then span completion; a null ctx is replaced by one from createContext.
	 */
	@Override
	final public Result invoke(Invocation invocation, CONTEXT ctx) throws RemotingException {
		if (ctx == null) {
			ctx = createContext(invocation);
		}
		String scenariosCode = invocation.getScenario();
		String scenariosVersion = invocation.getScenarioVersion();
		String service = invocation.getService();
		String version = invocation.getVersion();

		// 填充调用附件信息
		initParameters(service, version, scenariosCode, scenariosVersion, invocation, ctx);
		ctx.addTrace("initParameters");
		// 准备调用信息
		prepare(invocation, ctx);

		Span span = null;
		// With no tracer, span stays null, and every later tracing step is skipped under the same
		// check.
		if (target.tracer() != null) {
			span = initSpanParameters(invocation, ctx);
		}
		Result result = null;
		try {
			result = _doInvoke(invocation, ctx);
			if (target.tracer() != null) {
				// An asynchronous result is not finished yet, so closing the span is left to the
				// listener that runs on completion.
				if (result instanceof AsyncResult) {
					// 异步，返回前暂不关Span
					((AsyncResult)result).addListener(new AsyncSpanListener(target.tracer(), span, ctx));
				} else {
					if (result.hasException()) {
						new ExceptionMessageErrorParser().parseErrorTags(span, result.getException());
					}
					closeSpan(span, ctx.getService(), ctx.getRemoteIp(), ctx.getRemotePort());
				}
			}
		} catch (Exception e) {
			// A null result means _doInvoke itself threw and the span is still open; if the
			// exception came after a result was set, the span is not closed a second time.
			if (result == null && target.tracer() != null) {
				new ExceptionMessageErrorParser().parseErrorTags(span, e);
				closeSpan(span, ctx.getService(), ctx.getRemoteIp(), ctx.getRemotePort());
			}
			throw e;
		} finally {
			// Runs on success and on failure, so the span is detached from the tracer once the
			// call ends.
			if (target.tracer() != null) {
				if (target.tracer().isTracing()) {
					target.tracer().removeSpan();
				}
			}
		}
		return result;
	}

	/**
	 * 关闭span
	 */
	private void closeSpan(Span span, String service, String remoteIp, String remotePort) {
		// When the tracer has no current span, this span is made current before closing, and a
		// failure is only logged. Otherwise a "cr" event is logged on the current span first.
		span.setRemoteEndPoint(service, remoteIp, remotePort);
		if (target.tracer().getCurrentSpan() == null) {
			try {
				target.tracer().setCurrentSpan(span);
				target.tracer().close(span);
			} catch (Exception e) {
				if (logger.isWarnEnabled()) {
					logger.warn("tracer currentSpan is null and get exception[" + e.getMessage() + "] when close the span");
				}
			}
		} else {
			target.tracer().getCurrentSpan().logEvent("cr");
			target.tracer().close(span);
		}
	}

	/**
	 * Overridable hook between tracing and the delegate; by default it forwards unchanged to the
	 * delegate chosen in init.
	 */
	protected Result _doInvoke(Invocation invocation, CONTEXT ctx) throws RemotingException {
		return target.invoke(invocation, ctx);
	}

	private void initParameters(String service, String version, String scenariosCode, String scenariosVersion,
			Invocation invocation, CONTEXT ctx) throws RemotingException {

		//系统编号
		invocation.setAttachment("__c_systemcode__", getURI().getSystemCode());

		//必填ip
		invocation.setAttachment("sdk_client_ip", getURI().getHost());
		//timeout
		invocation.setAttachment("__timeout__", String.valueOf(ctx.getTimeout()));

		// Trace parameters are copied only when present and non-empty.
		if (ConsumerContext.getContext().getTraceParams() != null
				&& ConsumerContext.getContext().getTraceParams().size() != 0) {
			invocation.addAttachments(ConsumerContext.getContext().getTraceParams());
		}
	}

	/**
	 * Called only when invoke receives a null context.
	 */
	protected abstract CONTEXT createContext(Invocation invocation);

	/**
	 * Runs after the attachments are set and before the span is created.
	 */
	protected void prepare(Invocation invocation, CONTEXT ctx) throws RemotingException {
		// 默认不做处理，由子类覆盖
	}
	
	/**
	 * Called only when the delegate has a tracer; the span it returns is the one later closed or
	 * handed to the async listener.
	 */
	protected abstract Span initSpanParameters(Invocation invocation, CONTEXT ctx);

	@Override
	public void destroy() {
		super.destroy();
		
		// Reading the volatile field once keeps the null check and the destroy call on the same
		// instance.
		DelegateInvoker<T, CONTEXT> current = target;
		if (current != null) {
			current.destroy();
		}
	}
	
	@Override
	public Tracer tracer() {
		// Returns null until init has created a delegate.
		return target == null ? null : target.tracer();
	}
}
