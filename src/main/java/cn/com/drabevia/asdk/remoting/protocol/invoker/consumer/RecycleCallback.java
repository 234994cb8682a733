/*
 * Called by Recycler when a flagged object's last reference is released.
 */
package cn.com.drabevia.asdk.remoting.protocol.invoker.consumer;

public interface RecycleCallback {

    void onRecycle(Object obj);
}
