/*
 * Sends one Invocation as the body of a bus business message, from the helper's local device to
 * the destination device already placed in the AbusContext. The timeout starts from the URI value,
 * which is raised to a default when below 3000 ms, and a context timeout of at least 1000 ms
 * overrides it per call. In async mode it returns an AsyncResult keyed by the context UUID and
 * sent as the correlation ID. In sync mode it blocks on a request and returns the reply body,
 * wrapping it when it is not already a Result.
 */
package cn.com.drabevia.asdk.remoting.abus.invoker;

import cn.com.drabevia.abus.core.BusException;
import cn.com.drabevia.abus.core.message.Message;
import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.ServiceLoader;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.registry.DiscoveryClient;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.MessageFactory;
import cn.com.drabevia.asdk.core.remoting.Protocol;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.remoting.result.AsyncResult;
import cn.com.drabevia.asdk.remoting.ResultEventType;
import cn.com.drabevia.asdk.remoting.abus.AbusContext;
import cn.com.drabevia.asdk.remoting.abus.AbusHelper;
import cn.com.drabevia.asdk.remoting.abus.AbusProtocol;
import cn.com.drabevia.asdk.remoting.protocol.invoker.AbstractInvoker;

import java.util.Map;

public class AbusInvoker<T> extends AbstractInvoker<T, AbusContext> {
	private AbusHelper helper;
	private AbusProtocol protocol;
	/**
	 * Used only to wrap plain synchronous reply bodies into a Result.
	 */
	private MessageFactory messageFactory = ServiceLoader.getServiceLoader(MessageFactory.class).getAdaptiveService("true");
	private int invocationTimeout;

	AbusInvoker(	AbusProtocol protocol,
					   	AbusHelper helper, 
					   	Class<T> type, 
					   	URI uri,
					   	IDataManager dataManager, 
					   	DiscoveryClient discovery) {

		// Delegates with a null attachment map. The protocol is set afterwards because the other
		// constructor leaves it null.
		this(helper, type, uri, null, dataManager,discovery);
		this.protocol = protocol;
	}

	AbusInvoker(AbusHelper helper, 
						Class<T> type, 
						URI uri,
						Map<String, String> attachment,
						IDataManager dataManager, 
						DiscoveryClient discovery) {
		super( type, uri, attachment, dataManager,discovery);
		this.helper = helper;

		this.invocationTimeout = uri.getTimeOut();
		// A URI timeout of 2000 falls back to the default, while 5000 is kept as is.
		if (this.invocationTimeout < 3000) {
			this.invocationTimeout = Constants.DEFAULT_INVOCATION_TIMEOUT;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("发送数据源设备: " + helper.getDevice());
			logger.debug("发送数据超时时间为: " + this.invocationTimeout);
		}
	}

	@Override
	public Result invoke(Invocation invocation, AbusContext ctx) throws RemotingException {
		Message message;
		// The long timeout from the context is truncated to int.
		int timeOut = (int) ctx.getTimeout();
		// This local shadows the field. A context timeout of 500 uses the field value, while 8000
		// is used as is.
		int invocationTimeout = timeOut<1000 ?this.invocationTimeout:timeOut;

		message = cn.com.drabevia.abus.core.message.MessageFactory.createBusinessMessage();
		message.setDeviceSource(helper.getDevice());
		// The destination must already be in the context, which the balance invoker sets before
		// calling invoke.
		message.setDeviceDestination(ctx.getDevice());
		if (logger.isInfoEnabled()) {
			String scenariosCode = invocation.getScenario();
			String scenariosVesion = invocation.getScenarioVersion();
			
			String service = invocation.getService();
			String version = invocation.getVersion();
			String key = StringUtils.toBuildScenariosKey(service,version,scenariosCode,scenariosVesion);
			// The log key combines service, version, scenario and scenario version, followed by
			// the invocation hash in hex.
			logger.info(String.format("[%s,%s]发送消息到目标设备：", key,Integer.toHexString(invocation.hashCode()))+ctx.getDevice());
		}

		message.setBody(invocation);
		// The Boolean is unboxed in the branch below, so isAsync must return a non-null value.
		Boolean async = ctx.isAsync();
		Result result = null;
		if (logger.isDebugEnabled()) {
			StringBuilder builder = new StringBuilder();
			builder.append("发送数据模式 : ");
			builder.append(async);
			logger.debug(builder.toString());
		}
		// Stores the invocation on the context before sending.
		ctx.setInvocation(invocation);
		if (async) {
			String uuid = ctx.getUUID();
			if (uuid == null) {
				System.err.println("警告：消费ID未设置");
			}
			// The result is created before the send so that a send failure can be recorded on it
			// before the failure is rethrown.
			result = new AsyncResult(uuid, invocationTimeout);

			// The correlation ID equals the UUID the AsyncResult is keyed by, which lets a later
			// reply be matched to it.
			message.setCorrelationID(uuid);
			message.setTimeout(invocationTimeout);
			try {
				helper.getAgreeBus().send(message);
				
				if (logger.isInfoEnabled()) {
					StringBuilder builder = new StringBuilder();
					builder.append("发送数据成功,SDK内部流水:");
					builder.append(invocation.getGlobalSequence());
					builder.append(", 发送消息ID : ");
					builder.append(message.getMessageID());
					builder.append(", 异步回调 消息ID : ");
					builder.append(uuid);
					logger.info(builder.toString());
				}
			} catch (Throwable e) {
				if (logger.isErrorEnabled()) {
					logger.error("发送数据异常", e);
				}
				result.setException(e);
				throw new RemotingException(e);
			}
		} else {
			Message rsp_message = null;
			try {
				// Blocks until a reply arrives or the timeout elapses. A BusException becomes
				// RemotingException.
				rsp_message = helper.getAgreeBus().request(message, invocationTimeout);
				if (logger.isInfoEnabled()) {
					logger.info("发送消息ID : " + message.getMessageID());
				}
			} catch (BusException e) {
				if (logger.isErrorEnabled()) {
					logger.error("发送数据异常", e.getMessage());
				}
				throw new RemotingException(e);
			} 
			final Object messageBody = rsp_message.getBody();
			
			// A non-Result body is wrapped as a SUCCESS result and returned early, so the "Abus
			// send" trace is skipped on that path.
			if (!(messageBody instanceof Result)) {
				result = messageFactory.createResult(ctx.getUUID());
				result.setEventType(ResultEventType.SUCCESS);
				result.setValue(messageBody);
				return result;
			} else {
				result = (Result)messageBody;
			}
		}
		// Reached after an async send or a sync reply whose body is already a Result.
		ctx.addTrace("Abus send");
		return result;
	}

	@Override
	public void destroy() {
	}

	@Override
	public Protocol<AbusContext> protocol() {
		// Null when the invoker was built with the six-argument constructor.
		return protocol;
	}

}
