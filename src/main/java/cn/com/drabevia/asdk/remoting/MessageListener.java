/*
 * Callback contract for asynchronous call results, each delivered as one AsyncResultVo; EMPTY
 * ignores them.
 */
package cn.com.drabevia.asdk.remoting;

public interface MessageListener {
    /**
     * 空监听，不可编辑
     */
    MessageListener EMPTY = new MessageListener() {
        public void onMessage(AsyncResultVo result) {
            // empty method
        }
    };

    /**
     * 监听处理事件
     */
    void onMessage(AsyncResultVo result);
}
