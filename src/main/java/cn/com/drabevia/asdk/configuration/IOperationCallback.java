/*
 * Receives whether an asynchronous operation such as deleteNodeAsync succeeded, plus any
 * throwable.
 */
package cn.com.drabevia.asdk.configuration;

public interface IOperationCallback {

    void onResult(boolean sucess, Throwable e);

}
