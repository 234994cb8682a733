/*
 * Sends the reply for a legacy invocation whose result was async. When the AsyncResult completes,
 * it is converted to a legacy RpcResult the same way AbusMessageListener converts sync results.
 * The RpcResult becomes the body of the held message, which is already addressed back to the
 * caller, and the message is sent over the bus.
 */
package cn.com.drabevia.asdk.remoting.abus;

import cn.com.drabevia.abus.core.ABus;
import cn.com.drabevia.abus.core.BusException;
import cn.com.drabevia.abus.core.message.Message;
import cn.com.drabevia.aesb.sdk.remoting.ResultEventType;
import cn.com.drabevia.aesb.sdk.remoting.proxy.RpcResult;
import cn.com.drabevia.asdk.common.future.IFuture;
import cn.com.drabevia.asdk.common.future.IFutureListener;
import cn.com.drabevia.asdk.core.remoting.result.AsyncResult;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;
import cn.com.drabevia.sdk.core.remoting.Result;

/***
 * Result response结果监听
 *
 */
public class CompatibleResultFutureListener implements IFutureListener {

    /** 日志回调 */
    private static final Logger logger = LoggerFactory.getLogger(CompatibleResultFutureListener.class);
    /** Abus总线 */
    private ABus abus;
    /** 消息应答回包 */
    private Message message;

    /**
     * The message must already have its source and destination swapped by AbusMessageListener.
     */
    public CompatibleResultFutureListener(ABus abus,Message message){
        this.abus = abus;
        this.message =message;
    }



    @Override
    public void operationCompleted(IFuture future) throws Exception {
        // The cast assumes this listener was added to an AsyncResult.
        AsyncResult originResult = (AsyncResult) future;
        // On success the value is set twice; on failure the constructor value stays and the
        // exception and FAILURE are added.
        Result result = new RpcResult(originResult.getValue());
        if (originResult.hasException()) {
            result.setException(originResult.getException());
            result.setEventType(ResultEventType.FAILURE);
        } else {
            result.setValue(originResult.getValue());
            result.setEventType(ResultEventType.SUCCESS);
        }
        result.setAttachments(originResult.getAttachments());
        result.setGbobleSequence(originResult.getGlobalSequence());

        message.setBody(result);
        try {
            // A BusException is logged but not rethrown, so the caller then receives no reply.
            abus.send(message);
            if(logger.isDebugEnabled()){
                logger.debug(String.format("\u517c\u5bb9\u6a21\u5f0f\u4e0b\u53d1\u9001\u54cd\u5e94\u6210\u529f\u3002[%s]",result));
            }
            logger.info(String.format("\u517c\u5bb9\u6a21\u5f0f\u4e0b\u53d1\u9001\u54cd\u5e94\u6210\u529f\u3002[%s]",result));
        } catch (BusException e) {
            logger.warn("Abus\u54cd\u5e94\u6d88\u606f\u65f6\u53d1\u751f\u5f02\u5e38\u9519\u8bef.",e);
        }
    }

}
