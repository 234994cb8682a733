/*
 * Sends the deferred reply for an asynchronous invocation. AbusMessageListener hands it the bus
 * and the already-swapped message. When the future completes, the AsyncResult is serialized into
 * that message's body and sent back. Only a BusException from send is caught and logged; a
 * serialization failure propagates out of operationCompleted.
 */
package cn.com.drabevia.asdk.remoting.atg;

import cn.com.drabevia.abus.core.ABus;
import cn.com.drabevia.abus.core.BusException;
import cn.com.drabevia.abus.core.message.Message;
import cn.com.drabevia.asdk.common.future.IFuture;
import cn.com.drabevia.asdk.common.future.IFutureListener;
import cn.com.drabevia.asdk.core.remoting.result.AsyncResult;
import cn.com.drabevia.asdk.remoting.atg.support.SerializeUtil;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

class ResultFutureListener implements IFutureListener {
    private static final Logger logger = LoggerFactory.getLogger(ResultFutureListener.class);

    private ABus abus;
    private Message message;

    public ResultFutureListener(ABus abus, Message message) {
        this.abus = abus;
        this.message = message;
    }

    @Override
    public void operationCompleted(IFuture future) throws Exception {
        // The cast relies on this listener being added only to AsyncResult instances, which is
        // what AbusMessageListener does.
        AsyncResult result = (AsyncResult) future;
        message.setBody(SerializeUtil.serializeResult(result));
        try {
            abus.send(message);
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("发送响应成功。[%s]", result.getGlobalSequence()));
            }
        } catch (BusException e) {
            logger.warn("Abus(Atg)响应消息时发生异常错误.", e);
        }
    }
}
