/*
 * Callback interface that receives the AsyncResult once an asynchronous call finishes.
 */
package cn.com.drabevia.asdk.remoting.proxy;

import cn.com.drabevia.asdk.core.remoting.result.AsyncResult;

/**
 * <p>异步包装器接口</p>
 */
public interface Asyncable {

     void onFinish(AsyncResult result);

}
