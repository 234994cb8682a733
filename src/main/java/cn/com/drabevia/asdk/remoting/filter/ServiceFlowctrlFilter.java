/*
 * Applies service-level flow control to provider calls that carry the __serviceflowcontrol__
 * attachment, keeping one ServiceFlowctrlService per service/version in the system's
 * ServiceFlowctrlServiceManager. doInvoke refreshes the limiter from the attachment, takes a
 * token, checks request priority and only then calls the next invoker. Limiters are registered on
 * the ProviderContext, so tokens are returned after a synchronous call or when an AsyncResult
 * completes. Either rejection throws RemotingException SDK1558.
 */
package cn.com.drabevia.asdk.remoting.filter;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.annotation.Activate;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.common.exception.SDKErrorCode;
import cn.com.drabevia.asdk.common.future.IFuture;
import cn.com.drabevia.asdk.common.future.IFutureListener;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.remoting.result.AsyncResult;
import cn.com.drabevia.asdk.remoting.ProviderContext;
import cn.com.drabevia.asdk.remoting.flowconctrol.FlowctrlException;
import cn.com.drabevia.asdk.remoting.flowconctrol.Priority;
import cn.com.drabevia.asdk.remoting.flowconctrol.PriorityService;
import cn.com.drabevia.asdk.remoting.flowconctrol.ServiceFlowctrlService;
import cn.com.drabevia.asdk.remoting.flowconctrol.ServiceFlowctrlServiceManager;

@SuppressWarnings("deprecation")
@Activate(type = "provider", order = 30)
public class ServiceFlowctrlFilter extends ManagerFilter {

	@Override
	protected boolean canHandle(Invocation invocation) {
		String serviceFlowCtrl = invocation.getAttachment("__serviceflowcontrol__");
		// Only the presence of text is checked; the content is used as limiter configuration in
		// doInvoke.
		return StringUtils.hasText(serviceFlowCtrl);
	}

	private String exceptionMsg(URI uri, String key) {
		// Called from the priority rejection path with the full service/version key.
		return "服务器 [ip=" + uri.getHost() + ",port=" + uri.getPort() + "] " + "系统码为:" + uri.getSystemCode() + "] "
				+ "已经达到该服务粒度[场景名 =" + key + "] " + "全局流量控制的最大值,请求会被拒绝!!";
	}

	@Override
	protected <T extends IContext> Result doInvoke(Invoker<?, T> invoker, Invocation invocation, T ctx,
			IDataManager dataManager) throws RemotingException {
		Result result = null;
		URI uri = invoker.getURI();
		String serviceFlowCtrl = invocation.getAttachment("__serviceflowcontrol__");
		String systemCode = uri.getSystemCode();
		String version = invocation.getScenarioVersion();
		String service = invocation.getService();
		StringBuilder b = new StringBuilder();
		// Key is service/version, e.g. Acct/1.0; the scenario name plays no part, so all scenarios
		// of one service version share one limiter.
		b.append(service).append("/").append(version);
		// Runs on every call before the lookup, so the lookup sees the limiter as built or updated
		// from this request's attachment.
		ServiceFlowctrlServiceManager.getInstance(systemCode).compareAndInit(systemCode, b.toString(),
				serviceFlowCtrl);
		ServiceFlowctrlService serviceFlowctrlService = ServiceFlowctrlServiceManager.get(systemCode)
				.getServiceFlowctrlService(b.toString());

		// With no limiter for this key, or one that is not usable, the call proceeds with no token
		// or context handling.
		if (serviceFlowctrlService == null) {
			result = invoker.invoke(invocation, ctx);
			return result;
		}
		if (!serviceFlowctrlService.isUsable()) {
			result = invoker.invoke(invocation, ctx);
			return result;
		}

		// 获取请求传过来的请求优先级
		String priority = invocation.getAttachment("__priority__");
		boolean priorityUsable = false;
		PriorityService priorityService = PriorityService.get(systemCode);
		if (priorityService != null) {
			priorityUsable = priorityService.isUsable();
		}
		// Priority defaults to HIGH; the attachment is parsed only when a usable PriorityService
		// exists for the system and the value has text; Byte.valueOf throws NumberFormatException
		// on non-numeric or out-of-range text.
		Priority py = Priority.HIGH;
		if (priorityUsable && StringUtils.hasText(priority)) {
			py = Priority.get(Byte.valueOf(priority));
		}
		try {
			// Registered before the token is taken, so the context knows this limiter when tokens
			// are handed back.
			ProviderContext.getContext().addFlowCtrlService(serviceFlowctrlService);
			boolean token = serviceFlowctrlService.consumeToken();
			ctx.addTrace("ServiceFlow");
			if (!token) {
				// 直接拒绝该次调用
				StringBuilder builder1 = new StringBuilder();
				builder1.append("已经达到系统码 [SystemCode = " + systemCode + " ]" + "该服务粒度[ 服务名 = " + service + "] 全局流量控制的最大值 [ max= "
						+ serviceFlowctrlService.getTrategy().maxTokens() + "] 请求会被拒绝!");
				if (logger.isInfoEnabled()) {
					logger.info(builder1.toString());
				}
				// No token was obtained; the limiter is passed to the context's return step before
				// throwing, and the finally block still runs.
				ProviderContext.getContext().flowCtrlServicesReturnToken(serviceFlowctrlService);
				throw new RemotingException(SDKErrorCode.SDK1558, SDKErrorCode.SDK1558.getMessage(),
						new FlowctrlException(builder1.toString()));
			}

			boolean passOrNot = serviceFlowctrlService.passOrNot(py);
			if (!passOrNot) {
				String msg = exceptionMsg(uri, b.toString());

				// Reached while holding a token; the context's return step is invoked with null
				// before the exception is thrown.
				ProviderContext.getContext().flowCtrlServicesReturnToken(null);
				if (logger.isInfoEnabled()) {
					logger.info(msg);
				}
				throw new RemotingException(SDKErrorCode.SDK1558, SDKErrorCode.SDK1558.getMessage(),
						new FlowctrlException(msg));
			}

			result = invoker.invoke(invocation, ctx);
			if (result instanceof AsyncResult) {
				// Kept in a final local from the calling thread, so the completion listener
				// returns tokens through the same context the limiter was added to.
				final ProviderContext context = ProviderContext.getContext();
				((AsyncResult) result).addListener(new IFutureListener() {
					@Override
					public void operationCompleted(IFuture future) throws Exception {
						context.flowCtrlServicesReturnToken(null);
					}
				});
			} else {
				ProviderContext.getContext().flowCtrlServicesReturnToken(null);
			}
		} finally {
			// Runs on every path past the usability checks, including both rejections and invoker
			// exceptions.
			serviceFlowctrlService.concurrentStatus("系统码 [systemCode = " + systemCode + "],服务粒度全局流控[ 服务名  = " + service
					+ "] 流量控制");
		}
		return result;
	}
}
