/*
 * Handles each message the bus delivers to a registered device, acting both as the provider entry
 * that runs invocations and as the consumer sink for results. onMessage decodes a protobuf request
 * or response from the body map. It runs requests through the wrapped invoker chain with onInvoke
 * and sends the result back on the same message object. Results and bus errors go to onReturn,
 * keyed by the message's correlation ID. Replies for asynchronous results are deferred to a
 * ResultFutureListener.
 */
package cn.com.drabevia.asdk.remoting.atg;

import cn.com.drabevia.abus.core.ABus;
import cn.com.drabevia.abus.core.device.Device;
import cn.com.drabevia.abus.core.message.IMessageListener;
import cn.com.drabevia.abus.core.message.Message;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.common.exception.SDKErrorCode;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.MessageFactory;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.remoting.result.AsyncResult;
import cn.com.drabevia.asdk.remoting.atg.support.SerializeUtil;
import cn.com.drabevia.asdk.remoting.protocol.invoker.InvocationAdapter;
import cn.com.drabevia.asdk.remoting.protocol.invoker.loadbalancer.RetryableException;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import com.google.protobuf.InvalidProtocolBufferException;

import java.nio.channels.ClosedChannelException;
import java.util.Map;

public class AbusMessageListener extends InvocationAdapter<AtgContext> implements IMessageListener {

    private static final Logger logger = LoggerFactory.getLogger(AbusMessageListener.class);

    private ABus abus;

    public AbusMessageListener(Invoker<?, AtgContext> invoker, ABus abus) {
        super(invoker);
        this.abus = abus;
    }

    @Override
    public void onMessage(Message message) {
        if (logger.isInfoEnabled())
            logger.info("接收到消息，来源设备：" + message.getDeviceSource());
        Device src = message.getDeviceSource();
        Device des = message.getDeviceDestination();
        // 获取消息ID
        String channelID = message.getCorrelationID();
        // The destination device's consumer parameter is only used in the log line below.
        String comsumer = des.getPrams("consumer");

        // 回复消息
        message.setDeviceDestination(src);
        // Source and destination are swapped first so the incoming message itself can be sent back
        // as the reply; every send below relies on this.
        message.setDeviceSource(des);

        Object messagebody = message.getBody();
        // A body that is not a map passes through unchanged; a map holding neither key also stays
        // a map and ends up logged as unrecognized.
        if (messagebody instanceof Map) {
            try {
                if (((Map<?, ?>) messagebody).containsKey("_request_")) {
                    // The cast expects the entry to hold serialized bytes. _request_ is checked
                    // before _response_, so a map holding both is treated as a request.
                    byte[] request = (byte[]) ((Map<?, ?>) messagebody).get("_request_");
                    messagebody = SerializeUtil.deserializeInvocation(request);
                } else if (((Map<?, ?>) messagebody).containsKey("_response_")) {
                    byte[] response = (byte[]) ((Map<?, ?>) messagebody).get("_response_");
                    messagebody = SerializeUtil.deserializeResult(response);
                }
            } catch (InvalidProtocolBufferException e) {
                // A body that fails to decode becomes a failed Result keyed by the correlation ID.
                // A request is answered with it; a response goes to the Result branch below.
                Result failed = MessageFactory.Helper.createFailed(channelID, e);
                messagebody = failed;
                if (((Map<?, ?>) message.getBody()).containsKey("_request_")) {
                    try {
                        message.setBody(SerializeUtil.serializeResult(failed));
                        abus.send(message);
                    } catch (Exception ex) {
                        logger.warn("Abus(Atg)响应消息时发生异常错误.", ex);
                    }
                    return;
                }
            }
        }
        if (logger.isInfoEnabled()) {
            StringBuilder builder = new StringBuilder();
            builder.append("Abus(Atg)接受信息成功,消息ID:" + message.getMessageID());
            builder.append(", 消费者信息 : " + comsumer);
            logger.info(builder.toString());
        }

        // Requests are invoked; a RemotingException from the chain becomes a failed Result
        // carrying the correlation ID, so the caller still gets an answer.
        if (messagebody instanceof Invocation) {
            Result result = null;
            Invocation body = (Invocation) messagebody;
            try {
                result = onInvoke(body);
            } catch (RemotingException e) {
                // on error
                result = MessageFactory.Helper.createFailed(channelID, e);
            }
            // An AsyncResult is answered by its listener once it completes. Any other result is
            // serialized and sent at once, and a failure to send is only logged.
            if (result instanceof AsyncResult) {
                ((AsyncResult) result).addListener(new ResultFutureListener(abus, message));
            } else {
                try {
                    message.setBody(SerializeUtil.serializeResult(result));
                    abus.send(message);
                } catch (Exception e) {
                    logger.warn("Abus(Atg)响应消息时发生异常错误.", e);
                }
            }
        } else if (messagebody instanceof Result) {
            // 客户端回调的结果
            onReturn(channelID, (Result) messagebody);
        } else {
            logger.warn("UnRecognized message:" + messagebody);
        }
    }

    /**
     * Turns a bus delivery error into a failed Result for the waiting caller, with the same
     * correlation ID and the same source and destination swap as onMessage.
     */
    @Override
    public void onError(Message message) {
        Device src = message.getDeviceSource();
        Device des = message.getDeviceDestination();
        // 获取消息ID
        String channelID = message.getCorrelationID();
        String comsumer = des.getPrams("consumer");

        // 回复消息
        message.setDeviceDestination(src);
        message.setDeviceSource(des);

        Object messagebody = message.getBody();

        if (logger.isInfoEnabled()) {
            StringBuilder builder = new StringBuilder();
            builder.append("Abus(Atg)接受信息成功,消息ID:" + message.getMessageID());
            builder.append(", 消费者信息为 : " + comsumer);
            builder.append(", 数据内容 : " + messagebody);
            logger.info(builder.toString());
        }

        // A ClosedChannelException body is wrapped in a RetryableException; any other body becomes
        // a RemotingException whose message is the body's string form.
        RemotingException exception = isRetry(messagebody) ? new RetryableException(true, false, (Throwable) messagebody)
                : new RemotingException(toSDKError(message.getErrorCode()), String.valueOf(messagebody));
        if (logger.isErrorEnabled())
            logger.error("消息异常，异常信息 : " + exception);
        // on error
        Result result = MessageFactory.Helper.createFailed(channelID, exception);
        onReturn(channelID, result);
    }

    private boolean isRetry(Object messagebody) {
        return messagebody != null && messagebody instanceof ClosedChannelException;
    }

    private SDKErrorCode toSDKError(String errorCode) {
        if (StringUtils.isBlank(errorCode))
            return SDKErrorCode.SDK0000;
        return SDKErrorCode.SDK0000;
    }

    @Override
    protected Invocation compatible(final cn.com.drabevia.sdk.core.remoting.Invocation invocation) {
        // Invocations of the cn.com.drabevia.sdk type are rejected by this listener.
        throw new UnsupportedOperationException("Not Compatible");
    }

}
