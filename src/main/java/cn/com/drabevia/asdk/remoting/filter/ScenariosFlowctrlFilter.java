/*
 * Applies scenario-level flow control to provider calls whose invocation carries a scenario
 * flow-control attachment. doInvoke builds a per-scenario registry key and lets the system's
 * ScenarioFlowctrlServiceManager create or refresh the limiter from that attachment. It then takes
 * a token and checks the request priority before calling the next invoker. Each limiter used is
 * registered on the ProviderContext, so its token can be returned right after a synchronous call
 * or when an AsyncResult completes. A denied token or a failed priority check ends the call with
 * RemotingException SDK1553.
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
import cn.com.drabevia.asdk.remoting.flowconctrol.ScenarioFlowctrlServiceManager;
import cn.com.drabevia.asdk.remoting.flowconctrol.ScenariosFlowctrlService;

@SuppressWarnings("deprecation")
@Activate(type = "provider", order = 40)
public class ScenariosFlowctrlFilter extends ManagerFilter {

	@Override
	protected boolean canHandle(Invocation invocation) {
		// Only the presence of text is tested here; the attachment's content is handed to
		// compareAndInit in doInvoke as the limiter configuration.
		String sceneFlowCtrl = invocation.getAttachment("__scenariosflowcontrol__");
		return StringUtils.hasText(sceneFlowCtrl);
	}

	private String exceptionMsg(URI uri, String key) {
		// Used only for the priority rejection; the token rejection builds its own message, which
		// includes the strategy's maximum token count.
		return "服务器 [ip=" + uri.getHost() + ",port=" + uri.getPort() + "] " + "系统码为:" + uri.getSystemCode() + "] "
				+ "已经达到该场景粒度[场景名 =" + key + "] " + "全局流量控制的最大值,请求会被拒绝!!";
	}

	@Override
	protected <T extends IContext> Result doInvoke(Invoker<?, T> invoker, Invocation invocation, T ctx,
			IDataManager dataManager) throws RemotingException {
		Result result = null;
		URI uri = invoker.getURI();
		String sceneFlowCtrl = invocation.getAttachment("__scenariosflowcontrol__");

		String systemCode = uri.getSystemCode();
		String method = invocation.getScenario();
		String version = invocation.getScenarioVersion();
		// Short scenario label used only in log and error messages, e.g. scenario query with
		// version 1.0 gives query/1.0.
		String key = method + "/" + version;
		String service = invocation.getService();
		StringBuilder b = new StringBuilder();
		// Registry key for the limiter: with service Acct, version 1.0 and scenario query it reads
		// Acct/1.0=query(version:1.0), so one scenario name under different services gets separate
		// limiters.
		b.append(service).append("/").append(version).append("=").append(method)
				.append("(version").append(":").append(version).append(")");

		// Initialisation runs on every call with this request's attachment and before the lookup,
		// so the lookup sees the limiter as built or updated from the current configuration.
		ScenarioFlowctrlServiceManager.getInstance(systemCode).compareAndInit(systemCode, b.toString(), sceneFlowCtrl);
		ScenariosFlowctrlService scenariosFlowctrlService = ScenarioFlowctrlServiceManager.get(systemCode)
				.getScenarioFlowctrlService(b.toString());

		// With no limiter for this key, or one that is not usable, the call goes straight to the
		// invoker with no token or context bookkeeping.
		if (scenariosFlowctrlService == null) {
			result = invoker.invoke(invocation, ctx);
			return result;
		}
		if (!scenariosFlowctrlService.isUsable()) {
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
		// Priority defaults to HIGH; the request's value is used only when the system has a usable
		// PriorityService and the attachment has text. Byte.valueOf throws NumberFormatException
		// for text that is not a number from -128 to 127.
		Priority py = Priority.HIGH;
		if (priorityUsable && StringUtils.hasText(priority)) {
			py = Priority.get(Byte.valueOf(priority));
		}

		try {
			// Registered before a token is taken, so the context knows this limiter when tokens
			// are handed back.
			ProviderContext.getContext().addFlowCtrlService(scenariosFlowctrlService);
			boolean token = scenariosFlowctrlService.consumeToken();
			ctx.addTrace("ScenarioFlow");
			if (!token) {
				// 直接拒绝该次调用
				StringBuilder builder1 = new StringBuilder();
				builder1.append("已经达到系统码 [SystemCode = " + systemCode + " ]" + "该场景粒度[ 场景名 = " + key + "] 全局流量控制的最大值 [ max= "
						+ scenariosFlowctrlService.getTrategy().maxTokens() + "] 请求会被拒绝!");
				if (logger.isInfoEnabled()) {
					logger.info(builder1.toString());
				}
				// No token was obtained, so the limiter is passed to the context's return step
				// before the exception leaves; the finally block still reports status.
				ProviderContext.getContext().flowCtrlServicesReturnToken(scenariosFlowctrlService);
				throw new RemotingException(SDKErrorCode.SDK1553, SDKErrorCode.SDK1553.getMessage(),
						new FlowctrlException(builder1.toString()));
			}

			boolean passOrNot = scenariosFlowctrlService.passOrNot(py);
			if (!passOrNot) {
				String msg = exceptionMsg(uri, key);
				ProviderContext.getContext().flowCtrlServicesReturnToken(null);
				if (logger.isInfoEnabled()) {
					logger.info(msg);
				}
				throw new RemotingException(SDKErrorCode.SDK1553, SDKErrorCode.SDK1553.getMessage(), new FlowctrlException(msg));
			}

			result = invoker.invoke(invocation, ctx);
			if (result instanceof AsyncResult) {
				// The context is read on the calling thread and kept in a final local, so the
				// listener, which runs when the future completes, returns tokens through the
				// context the limiter was added to.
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
			// Runs on every path past the usability checks, including both rejections and
			// exceptions from the invoker, so status is reported for each call that reached the
			// limiter.
			scenariosFlowctrlService.concurrentStatus("系统码 [systemCode = " + systemCode + "],场景粒度全局流控[ 场景名  = " + key
					+ "] 流量控制");
		}
		return result;
	}
}
