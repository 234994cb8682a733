/*
 * Listens for completion of an asynchronous call and passes the outcome to a MessageListener. On
 * completion it merges the result's attachments into the consumer context's app data and wraps
 * that data, the value and any exception in an AsyncResultVo. It then calls the listener while the
 * captured ConsumerContext is the current thread's context.
 */
package cn.com.drabevia.asdk.remoting;

import cn.com.drabevia.asdk.common.future.IFuture;
import cn.com.drabevia.asdk.common.future.IFutureListener;
import cn.com.drabevia.asdk.core.remoting.result.AsyncResult;

import java.util.HashMap;
import java.util.Map;

public class AsyncResultMessageAdapter implements IFutureListener{
    private MessageListener	listener;
    private ConsumerContext context;

    public AsyncResultMessageAdapter(ConsumerContext ctx , MessageListener listener)	{
        this.listener =listener;
        this.context = ctx;
    }
    public void operationCompleted(IFuture future) throws Exception {
        // The cast assumes every future given to this listener is an AsyncResult; any other future
        // raises ClassCastException.
        AsyncResult result = (AsyncResult) future;
        // When the context already has an app data map, that same map is filled with the
        // attachments, so the context sees them too; a new map is used only when it is null.
        Map<String, Object> vMap = context.getAppDataBuf();
        if (vMap == null) {
            vMap = new HashMap<String, Object>();
        }
        vMap.putAll(result.getAttachments());
        AsyncResultVo vo = new AsyncResultVo(vMap,result.getNow());

        if (result.hasException()){
            vo.setException(result.getException());
        }
        if (listener != null) {
            //设置消费上下文
            ConsumerContext.setCurrentContext(context);
            // The finally block clears the thread-local even if onMessage throws, so the context
            // does not stay on the callback thread.
            try {
                listener.onMessage(vo);
            } finally {
                // 移除消费上下文
                ConsumerContext.removeContext();
            }
        }
    }

}
