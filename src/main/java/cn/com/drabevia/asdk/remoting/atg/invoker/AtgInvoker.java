/*
 * Sends an invocation as a bus business message from the helper's device to the device in the
 * context. The timeout is chosen in two stages: the constructor takes the URI timeout or a
 * default, and each call may override it from the context. In async mode the message carries the
 * context UUID as its correlation ID and an AsyncResult keyed by that UUID comes back at once. In
 * sync mode the call blocks on a request and decodes the reply body into a Result.
 */
package cn.com.drabevia.asdk.remoting.atg.invoker;

import cn.com.drabevia.abus.core.BusException;
import cn.com.drabevia.abus.core.message.Message;
import cn.com.drabevia.abus.core.message.MessageFactory;
import cn.com.drabevia.abus.core.protocol.ProtoMessage;
import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.registry.DiscoveryClient;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Protocol;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.remoting.result.AsyncResult;
import cn.com.drabevia.asdk.remoting.atg.AbusHelper;
import cn.com.drabevia.asdk.remoting.atg.AtgContext;
import cn.com.drabevia.asdk.remoting.atg.AtgProtocol;
import cn.com.drabevia.asdk.remoting.atg.support.ProtoInvocation;
import cn.com.drabevia.asdk.remoting.atg.support.ProtobufMessageFactory;
import cn.com.drabevia.asdk.remoting.atg.support.SerializeUtil;
import cn.com.drabevia.asdk.remoting.protocol.invoker.AbstractInvoker;

import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

public class AtgInvoker<T> extends AbstractInvoker<T, AtgContext> {
	private AbusHelper helper;
	private AtgProtocol protocol;
	private ProtobufMessageFactory protobufMessageFactory = new ProtobufMessageFactory();
	/**
	 * Fallback per-call timeout, fixed at construction and at least 3000 unless the default
	 * constant is lower.
	 */
	private int invocationTimeout;

	AtgInvoker(AtgProtocol protocol, AbusHelper helper,Class<T> type, URI uri, IDataManager dataManager,DiscoveryClient discovery) {
		// Delegates with no attachments, then sets the protocol, which protocol() returns.
		this(helper,type, uri, null, dataManager,discovery);
		this.protocol = protocol;
	}

	AtgInvoker(AbusHelper helper, Class<T> type, URI uri, Map<String, String> attachment, IDataManager dataManager,DiscoveryClient discovery) {
		super(type, uri, attachment, dataManager,discovery);
		this.helper = helper;
		invocationTimeout = uri.getTimeOut();
		// URI timeouts below 3000 are replaced by the default; for example, 2000 becomes the
		// default and 5000 is kept.
		if (invocationTimeout < 3000) {
			invocationTimeout = Constants.DEFAULT_INVOCATION_TIMEOUT;
		}
		if(logger.isDebugEnabled()){
			logger.debug("发送数据源设备: " + helper.getDevice());
			logger.debug("发送数据超时时间为: " +invocationTimeout);
		}
	}

	@Override
	public Result invoke(Invocation invocation, AtgContext ctx) throws RemotingException {
		int timeOut = (int)ctx.getTimeout();
		// A context timeout under 1000 falls back to the field; for example, 500 uses the
		// constructor value and 8000 is used as is. The long is cast to int first.
		int invocationTimeout = timeOut<1000?this.invocationTimeout:timeOut;
		Message message = MessageFactory.createBusinessMessage();
		message.setDeviceSource(helper.getDevice());
		// The destination comes from the context, where the balance invoker put the chosen device.
		message.setDeviceDestination(ctx.getDevice());
		if(logger.isInfoEnabled()){
			String scenariosCode = invocation.getScenario();
			String scenariosVesion = invocation.getScenarioVersion();
			String service = invocation.getService();
			String version = invocation.getVersion();
			String key = StringUtils.toBuildScenariosKey(service, version, scenariosCode, scenariosVesion);
			logger.info(String.format("[%s,%s]发送消息到目标设备：",key,Integer.toHexString(invocation.hashCode()))+ctx.getDevice());
		}
		message.setBody(SerializeUtil.serializeInvocation(invocation));
		Boolean async = ctx.isAsync();
		
		Result result = null;
		
		if(logger.isDebugEnabled()){
			StringBuilder builder = new StringBuilder();
			builder.append("发送数据模式 : ");
			builder.append(async);
			logger.debug(builder.toString());
		}
		
		// The invocation is stored on the context before sending, on both paths.
		ctx.setInvocation(invocation);
		if (async) {
			// The same UUID keys the AsyncResult and is the message's correlation ID, which is how
			// a later reply is matched. A null UUID only prints a warning and the send still goes
			// ahead.
			String uuid = ctx.getUUID();
			if(uuid == null){
				System.err.println("警告：消费ID未设置");
			}
			result = new AsyncResult(uuid,invocationTimeout);
			message.setCorrelationID(uuid);
			message.setTimeout(invocationTimeout);
			try {
				helper.getAgreeBus().send(message);
				if(logger.isInfoEnabled()){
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
				if(logger.isErrorEnabled()){
					logger.error("发送数据异常",e);
				}
				// The failure is recorded on the result, then thrown as RemotingException, so the
				// caller gets the exception and not the result.
				result.setException(e);
				throw new RemotingException(e);
			}
		} else {
			Message rsp_message = null;
			try {
				// Blocks for at most invocationTimeout waiting for the reply; a BusException
				// becomes a RemotingException.
				rsp_message = helper.getAgreeBus().request(message, invocationTimeout);
				if(logger.isInfoEnabled()){
					logger.info("发送消息ID : "+message.getMessageID());
				}
			} catch (BusException e) {
				if(logger.isErrorEnabled()){
					logger.error("发送数据异常",e.getMessage());
				}
				throw new RemotingException(e);
			}
			Object messagebody = rsp_message.getBody();
			// A map body carries the serialized Result as bytes under "_response_", and a parse
			// error becomes a failed Result tagged with the global sequence instead of an
			// exception. Any other body type is treated as success with the context UUID and a
			// null value.
			if (messagebody instanceof Map) {
				try {
					byte[] response = (byte[]) ((Map<?,?>) messagebody).get("_response_");
					result = SerializeUtil.deserializeResult(response);
				} catch (InvalidProtocolBufferException e) {
					result = cn.com.drabevia.asdk.core.remoting.MessageFactory.Helper.createFailed(invocation.getGlobalSequence(), e);
				}
			} else {
				result = cn.com.drabevia.asdk.core.remoting.MessageFactory.Helper.createSuccess(ctx.getUUID(), null);
			}
		}
		// The trace entry is added only on the paths that return normally.
		ctx.addTrace("Abus(Atg) send");
		return result;
	}

	/**
	 * Reads the "_response_" bytes from a ProtoMessage's data and decodes them, wrapping IO
	 * errors.
	 */
	private Result deserialize(ProtoMessage messageBody) throws RemotingException {
		byte[] responseStr = (byte[]) messageBody.data().get("_response_");
		try {
			return SerializeUtil.deserializeResult(responseStr);
		} catch (IOException e) {
			throw new RemotingException(e);
		}
	}

	/**
	 * Builds a protobuf invocation carrying arguments, attachments and inlines, and stores its
	 * bytes under "_request_" in a new ProtoMessage.
	 */
	private Serializable serialize(Invocation invocation) throws RemotingException {
		try {
			ProtoMessage protoMessage = new ProtoMessage();
			ProtoInvocation protoInvocation = (ProtoInvocation) protobufMessageFactory.createInvocation(
					invocation.getService(), invocation.getVersion(), invocation.getScenario(),
					invocation.getScenarioVersion(), invocation.getArguments(), invocation.getGlobalSequence());
			protoInvocation.setAttachments(invocation.getAttachments());
			protoInvocation.setInlines(invocation.getInline());
			com.google.protobuf.Message message = protoInvocation.getMessage();
			protoMessage.set("_request_", SerializeUtil.serialize(message));
			return protoMessage;
		} catch (IOException e) {
			throw new RemotingException(e);
		}

	}

	@Override
	public void destroy() {

	}

	@Override
	public Protocol<AtgContext> protocol() {
		// Null if the object was built with the second constructor alone.
		return protocol;
	}

}
