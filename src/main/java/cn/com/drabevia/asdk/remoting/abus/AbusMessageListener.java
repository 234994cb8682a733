/*
 * Answers ABus messages on both the provider and consumer side, choosing the path by the type of
 * the message body. New or legacy invocations go through the wrapped invoker chain via onInvoke,
 * and the reply goes back on the same Message object after its source and destination devices are
 * swapped. An async result defers the send to ResultFutureListener or, for legacy calls, to
 * CompatibleResultFutureListener. Result bodies answer calls this side made earlier and go to
 * onReturn by correlation ID. onError turns a bus error into a failed Result and delivers it the
 * same way.
 */
package cn.com.drabevia.asdk.remoting.abus;

import cn.com.drabevia.abus.core.ABus;
import cn.com.drabevia.abus.core.BusException;
import cn.com.drabevia.abus.core.device.Device;
import cn.com.drabevia.abus.core.message.IMessageListener;
import cn.com.drabevia.abus.core.message.Message;
import cn.com.drabevia.aesb.sdk.remoting.ResultEventType;
import cn.com.drabevia.aesb.sdk.remoting.proxy.RpcResult;
import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.ServiceLoader;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.common.exception.SDKErrorCode;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.MessageFactory;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.remoting.result.AsyncResult;
import cn.com.drabevia.asdk.remoting.protocol.invoker.InvocationAdapter;
import cn.com.drabevia.asdk.remoting.protocol.invoker.loadbalancer.RetryableException;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.nio.channels.ClosedChannelException;

/**
 * 消息接收者
 */
public class AbusMessageListener extends
		InvocationAdapter<AbusContext> implements IMessageListener {

	/** 日志句柄 */
	private static final Logger logger = LoggerFactory.getLogger(AbusMessageListener.class);
	/** 消息工厂 */
	private MessageFactory messageFactory;
	/** 总线 */
	private ABus abus;

	/**
	 * 构造函数
	 * @param invoker
	 */
	public AbusMessageListener(Invoker<?, AbusContext> invoker,ABus abus) {
		// The invoker is the chain AbusProtocol builds; the inherited onInvoke and onReturn work
		// through it.
		super(invoker);
		// The adaptive MessageFactory is chosen with the key "true"; here it is only used by
		// onError to build failure results.
		messageFactory = ServiceLoader.getServiceLoader(MessageFactory.class).getAdaptiveService(String.valueOf(true));
		this.abus = abus;
	}

	/**
	 * 消息处理
	 * @see cn.com.drabevia.abus.core.message.IMessageListener#onMessage(cn.com.drabevia.abus.core.message.Message)
	 */
	@Override
	public void onMessage(Message message) {
		if (logger.isInfoEnabled()) {
			logger.info("\u63a5\u6536\u5230\u6d88\u606f\uff0c\u6765\u6e90\u8bbe\u5907\uff1a" + message.getDeviceSource());
		}
		Device src = message.getDeviceSource();
		Device des = message.getDeviceDestination();
		// The correlation ID names the call channel; it keys failed replies and onReturn.
		String channelID = message.getCorrelationID();
		String comsumer = des.getPrams("consumer");
		// Swapping source and destination lets the same Message be sent back as the reply; the src
		// and des locals still hold the incoming direction.
		message.setDeviceDestination(src);
		message.setDeviceSource(des);
		Object messagebody = message.getBody();

		// This service token is read from the incoming destination device and only appears in the
		// NullPointerException message below.
		String key = des.getPrams(Constants.COMMON_SERVICETOKEN_KEY.name());

		if (logger.isInfoEnabled()) {
			StringBuilder builder = new StringBuilder();
			builder.append("Abus\u63a5\u53d7\u4fe1\u606f\u6210\u529f,\u6d88\u606fID:" + message.getMessageID());
			builder.append(", \u6d88\u8d39\u8005\u4fe1\u606f : " + comsumer);
			logger.info(builder.toString());
		}
		// 新接口调用
		if (messagebody instanceof Invocation) {
			Result result = null;
			Invocation body = (Invocation) messagebody;
			try {
				// Exceptions other than RemotingException leave onMessage uncaught.
				result = this.onInvoke(body);
			} catch (RemotingException e) {
				// A RemotingException still produces a reply: a failed result bound to the channel
				// ID.
				result = MessageFactory.Helper.createFailed(channelID, e);
			}
			// For an async result the send waits until the future completes; the listener holds
			// the message that is already addressed back to the caller.
			if (result instanceof AsyncResult) {
				((AsyncResult) result).addListener(new ResultFutureListener(abus, message));
			} else {
				//不是异步直接设置返回值
				message.setBody(result);
				try {
					abus.send(message);
				} catch (BusException e) {
					logger.warn("Abus\u54cd\u5e94\u6d88\u606f\u65f6\u53d1\u751f\u5f02\u5e38\u9519\u8bef.", e);
				}
			}
			return;
		}
		// 旧接口调用
		else if (messagebody instanceof cn.com.drabevia.sdk.core.remoting.Invocation) {
			cn.com.drabevia.sdk.core.remoting.Result result = null;
			cn.com.drabevia.sdk.core.remoting.Invocation invocation = (cn.com.drabevia.sdk.core.remoting.Invocation) messagebody;
			try {
				// A legacy invocation runs through the same onInvoke, and its new-style Result is
				// converted below to the legacy RpcResult form.
				Result originResult = this.onInvoke(invocation);
				// 旧接口异步
				if (originResult instanceof AsyncResult) {
					((AsyncResult) originResult).addListener(new CompatibleResultFutureListener(abus, message));
					return;
				} else {
					// The value goes to the constructor; the success branch sets it again, and the
					// failure branch adds the exception and FAILURE.
					result = new RpcResult(originResult.getValue());
					if (originResult.hasException()) {
						result.setException(originResult.getException());
						result.setEventType(ResultEventType.FAILURE);
					} else {
						result.setValue(originResult.getValue());
						result.setEventType(ResultEventType.SUCCESS);
					}
					result.setAttachments(originResult.getAttachments());
					// Copies the global sequence, using the setter name as it stands.
					result.setGbobleSequence(originResult.getGlobalSequence());
				}
			} catch (RemotingException e) {
				// A RemotingException becomes the legacy reply itself.
				result = new RpcResult(e);
			} catch (NullPointerException e) {
				e.printStackTrace();
				// A NullPointerException from the invocation is reported as a service that has no
				// registration, quoting the token read from the destination device.
				RuntimeException ex = new RuntimeException("\u672a\u627e\u5230\u5bf9\u5e94\u670d\u52a1\u6ce8\u518c\u4fe1\u606f,\u5bf9\u5e94\u7684\u670d\u52a1TOKEN\u4fe1\u606f\u4e3a:" + key);
				result = new RpcResult(ex);
			}
			message.setBody(result);
			try {
				abus.send(message);
			} catch (BusException e) {
				logger.warn("Abus\u54cd\u5e94\u6d88\u606f\u65f6\u53d1\u751f\u5f02\u5e38\u9519\u8bef.", e);
			}
			return;
		} else if (messagebody instanceof Result) {
			// A Result body answers an outbound call; onReturn matches it to the waiting call by
			// correlation ID.
			this.onReturn(channelID, (Result) messagebody);
			return;
		}
		// Any other body is logged and dropped without a reply.
		logger.warn("UnRecognized message:" + messagebody);
	}

	/**
	 * 错误消息
	 * @see cn.com.drabevia.abus.core.message.IMessageListener#onError(cn.com.drabevia.abus.core.message.Message)
	 */
	@Override
	public void onError(Message message) {
		Device src = message.getDeviceSource();
		Device des = message.getDeviceDestination();
		String channelID = message.getCorrelationID();
		String comsumer = des.getPrams("consumer");
		message.setDeviceDestination(src);
		message.setDeviceSource(des);
		Object messagebody = message.getBody();
		if (this.logger.isInfoEnabled()) {
			StringBuilder builder = new StringBuilder();
			builder.append("Abus\u63a5\u53d7\u4fe1\u606f\u6210\u529f,\u6d88\u606fID:" + message.getMessageID());
			builder.append(", \u6d88\u8d39\u8005\u4fe1\u606f\u4e3a : " + comsumer);
			builder.append(", \u6570\u636e\u5185\u5bb9 : " + messagebody);
			this.logger.info(builder.toString());
		}
		// A ClosedChannelException body becomes a RetryableException(true, false, cause); the cast
		// is guarded by isRetry. Any other body becomes a RemotingException with the mapped code
		// and the body's string form.
		RemotingException exception = this.isRetry(messagebody) ? new RetryableException(true, false, (Throwable) messagebody) : new RemotingException(this.toSDKError(message.getErrorCode()), String.valueOf(messagebody));
		if (this.logger.isErrorEnabled()) {
			this.logger.error("\u6d88\u606f\u5f02\u5e38\uff0c\u5f02\u5e38\u4fe1\u606f : " + exception);
		}
		// The exception is set as both the exception and the value of a FAILURE result, and
		// onReturn hands it to the call waiting on this channel.
		Result result = this.messageFactory.createResult(channelID);
		result.setException(exception);
		result.setValue(exception);
		result.setEventType(cn.com.drabevia.asdk.remoting.ResultEventType.FAILURE);
		this.onReturn(channelID, result);
	}

	/**
	 * 是否重试判断,根据抛出的异常是否是 {@link ClosedChannelException } 类型来决定
	 * @param body
	 * @return
	 */
	private boolean isRetry(Object body) {
		// A null body yields false.
		return body == null ? false : body instanceof ClosedChannelException;
	}


	/** 错误码转换 */
	private SDKErrorCode toSDKError(String errorCode) {
		// Every input, blank or not, maps to SDK0000.
		if(StringUtils.isBlank(errorCode)){
			return SDKErrorCode.SDK0000;
		}else{
			return SDKErrorCode.SDK0000;
		}
	}

    /***
     * 不兼容
     */
    @Override
    protected Invocation compatible(cn.com.drabevia.sdk.core.remoting.Invocation invocation) {
        // Any legacy invocation that reaches this conversion gets an
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("Not Compatible");
    }

}
