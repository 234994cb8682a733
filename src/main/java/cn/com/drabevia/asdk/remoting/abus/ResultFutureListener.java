/*
 * Sends the new-style reply once an async invocation result completes. A fresh Result from the
 * adaptive MessageFactory takes the outcome, either the exception with FAILURE or the value with
 * SUCCESS, plus the attachments. It then goes out as the body of the held message, which
 * AbusMessageListener has already addressed back to the caller.
 */
package cn.com.drabevia.asdk.remoting.abus;

import cn.com.drabevia.abus.core.ABus;
import cn.com.drabevia.abus.core.BusException;
import cn.com.drabevia.abus.core.message.Message;
import cn.com.drabevia.asdk.common.ServiceLoader;
import cn.com.drabevia.asdk.common.future.IFuture;
import cn.com.drabevia.asdk.common.future.IFutureListener;
import cn.com.drabevia.asdk.core.remoting.MessageFactory;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.remoting.result.AsyncResult;
import cn.com.drabevia.asdk.remoting.ResultEventType;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

/**
 * 结果消息监听器
 */
class ResultFutureListener implements IFutureListener {

	/** 日志回调 */
	private static final Logger logger = LoggerFactory.getLogger(ResultFutureListener.class);
	
	/** 消息工厂 */
	private MessageFactory messageFactory;
	/** Abus总线 */
	private ABus abus;
	/** 消息应答回包 */
	private Message message;
	
	/**
	 * 构造函数
	 */
	public ResultFutureListener(ABus abus,Message message) {
		// Uses the same adaptive factory key, "true", as AbusMessageListener.
		this.messageFactory = ServiceLoader.getServiceLoader(MessageFactory.class).getAdaptiveService(String.valueOf(true));
		this.abus = abus;
		this.message = message;
	}
	
	/**
	 * 异步结果完成后发送响应
	 * @see cn.com.drabevia.asdk.common.future.IFutureListener#operationCompleted(cn.com.drabevia.asdk.common.future.IFuture)
	 */
	@Override
	public void operationCompleted(IFuture future) throws Exception {
		AsyncResult result = (AsyncResult) future;
		// The reply is keyed by the async result's global sequence, not by the message correlation
		// ID.
		Result defaultResult = messageFactory.createResult(result.getGlobalSequence());
		if (result.hasException()) {
			defaultResult.setEventType(ResultEventType.FAILURE);
			defaultResult.setException(result.getException());
		} else {
			defaultResult.setEventType(ResultEventType.SUCCESS);
			// getNow reads the value without waiting, because the future has already completed
			// when this callback runs.
			defaultResult.setValue(result.getNow());
		}
		defaultResult.setAttachments(result.getAttachments());
		//设置返回结果
		message.setBody(defaultResult);
		try {
			// Send failures are only logged; nothing retries the reply.
			abus.send(message);
			if(logger.isDebugEnabled()){
				logger.debug(String.format("\u53d1\u9001\u54cd\u5e94\u6210\u529f\u3002[%s]",defaultResult));
			}
		} catch (BusException e) {
			logger.warn("Abus\u54cd\u5e94\u6d88\u606f\u65f6\u53d1\u751f\u5f02\u5e38\u9519\u8bef.",e);
		}
	}

}
