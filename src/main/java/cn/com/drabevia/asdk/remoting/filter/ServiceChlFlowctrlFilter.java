/*
 * Limits provider calls per service and per consuming channel: each service/version key, combined
 * with the caller system code from __c_systemcode__, gets its own ChannelFlowctrlService. doInvoke
 * lets ServiceChlFlowctrlServiceManager create or refresh that limiter from the
 * __servicechflowcontrol__ attachment. It then takes a token and checks request priority before
 * calling the next invoker. Limiters used are registered on the ProviderContext, so tokens are
 * returned after a synchronous call or when an AsyncResult completes. Either rejection throws
 * RemotingException SDK1559.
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
import cn.com.drabevia.asdk.remoting.flowconctrol.ChannelFlowctrlService;
import cn.com.drabevia.asdk.remoting.flowconctrol.FlowctrlException;
import cn.com.drabevia.asdk.remoting.flowconctrol.Priority;
import cn.com.drabevia.asdk.remoting.flowconctrol.PriorityService;
import cn.com.drabevia.asdk.remoting.flowconctrol.ServiceChlFlowctrlServiceManager;

/**
 * 服务渠道粒度流控
 */
@SuppressWarnings("deprecation")
@Activate(type = "provider", order = 35)
public class ServiceChlFlowctrlFilter extends ManagerFilter {

	@Override
	protected boolean canHandle(Invocation invocation) {
		// Activation depends only on the caller's system code; the flow-control configuration
		// attachment is not checked here and is passed to compareAndInit as read.
		return StringUtils.hasText(invocation.getAttachment("__c_systemcode__"));
	}

	/**
	 * Builds the priority-rejection message; channeName receives the caller's system code.
	 */
	private String exceptionMsg(URI uri, String key, String channeName) {
		return "服务器 [ip=" + uri.getHost() + ",port=" + uri.getPort() + "] " + "已经达到该系统 " + "系统码 [systemCode = "
				+ uri.getSystemCode() + "]" + " 服务渠道粒度[ 服务名  = " + key + "]" + ",消费者系统维度 " + " [systemId_C = " + channeName
				+ "] 流量控制的最大值,请求会被拒绝!!";
	}

	@Override
	protected <T extends IContext> Result doInvoke(Invoker<?, T> invoker, Invocation invocation, T ctx,
			IDataManager dataManager) throws RemotingException {
		Result result = null;
		URI uri = invoker.getURI();
		String serviceChlFlowCtrl = invocation.getAttachment("__servicechflowcontrol__");
		String channelCode = invocation.getAttachment("__c_systemcode__");
		String systemCode = uri.getSystemCode();
		String priority = invocation.getAttachment("__priority__");

		String version = invocation.getScenarioVersion();
		String key = invocation.getService();
		StringBuilder b = new StringBuilder();
		// Limiter key is service/version, e.g. Acct/1.0; the channel code is passed separately, so
		// each caller of Acct/1.0 is looked up under the same key plus its own channel.
		b.append(key).append("/").append(version);
		// Runs on every request before the lookup, with both the configuration and the channel, so
		// the lookup sees a limiter matching this request's settings.
		ServiceChlFlowctrlServiceManager.getInstance(systemCode).compareAndInit(systemCode, b.toString(),
				serviceChlFlowCtrl, channelCode);
		ChannelFlowctrlService channelFlowctrlService = ServiceChlFlowctrlServiceManager.getInstance(systemCode)
				.getChannelFlowctrlService(b.toString(), channelCode);

		// With no limiter for this service and channel, or one that is not usable, the call goes
		// straight to the invoker with no token handling.
		if (channelFlowctrlService == null) {
			result = invoker.invoke(invocation, ctx);
			return result;
		}
		if (!channelFlowctrlService.isUsable()) {
			result = invoker.invoke(invocation, ctx);
			return result;
		}

		boolean priorityUsable = false;
		PriorityService priorityService = PriorityService.get(systemCode);
		if (priorityService != null) {
			priorityUsable = priorityService.isUsable();
		}
		// Priority defaults to HIGH; the attachment is parsed only when the system's
		// PriorityService exists and is usable, and Byte.valueOf throws NumberFormatException for
		// text outside -128 to 127 or not numeric.
		Priority py = Priority.HIGH;
		if (priorityUsable && StringUtils.hasText(priority)) {
			py = Priority.get(Byte.valueOf(priority));
		}
		try {
			// Registered before the token is taken, so the context knows this limiter when tokens
			// are handed back.
			ProviderContext.getContext().addFlowCtrlService(channelFlowctrlService);
			boolean token = channelFlowctrlService.consumeToken();
			ctx.addTrace("ServiceChlFlow");
			if (!token) {
				// 直接拒绝该次调用
				StringBuilder builder1 = new StringBuilder();
				builder1.append(
						"已经达到系统码 [SystemCode = " + systemCode + " ]" + "服务粒度[ 服务名  = " + key + "] ,消费者系统维度  [systemId_C = "
								+ channelCode + "] " + "流量控制的最大值 [ max= " + channelFlowctrlService.getTrategy().maxTokens()
								+ "] 请求会被拒绝!");
				if (logger.isInfoEnabled()) {
					logger.info(builder1.toString());
				}
				// No token was obtained, so the limiter is passed to the context's return step
				// before the exception leaves; the finally block still runs.
				ProviderContext.getContext().flowCtrlServicesReturnToken(channelFlowctrlService);
				throw new RemotingException(SDKErrorCode.SDK1559, SDKErrorCode.SDK1559.getMessage(),
						new FlowctrlException(builder1.toString()));
			}

			boolean passOrNot = channelFlowctrlService.passOrNot(py);
			if (!passOrNot) {
				String msg = exceptionMsg(uri, key, channelCode);
				// A token is held here, so this path returns it directly with returnToken(true)
				// and also passes the limiter to the context before throwing.
				channelFlowctrlService.returnToken(true);
				ProviderContext.getContext().flowCtrlServicesReturnToken(channelFlowctrlService);
				if (logger.isInfoEnabled()) {
					logger.info(msg);
				}
				throw new RemotingException(SDKErrorCode.SDK1559, SDKErrorCode.SDK1559.getMessage(),
						new FlowctrlException(msg));
			}
			result = invoker.invoke(invocation, ctx);
			if (result instanceof AsyncResult) {
				// Read on the calling thread and kept in a final local, so the listener returns
				// tokens through the context the limiter was added to, whenever the future
				// completes.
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
			// Runs on every path past the usability checks, including rejections and invoker
			// exceptions, reporting status for this service and channel.
			channelFlowctrlService.concurrentStatus("系统码 [systemCode = " + systemCode + "],服务粒度流控 [服务名  = " + key
					+ "],消费者系统维度  [systemId_C = " + channelCode + "] 流量控制");
		}
		return result;
	}
}
