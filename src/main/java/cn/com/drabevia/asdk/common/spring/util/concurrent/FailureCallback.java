package cn.com.drabevia.asdk.common.spring.util.concurrent;

/**
 * 异步操作失败时的简单回调接口。
 * 当操作失败时接收异常。
 *
 * @see ListenableFuture#addCallback(ListenableFutureCallback)
 * @see ListenableFuture#addCallback(SuccessCallback, FailureCallback)
 */
public interface FailureCallback {

	/**
	 * 异步操作失败时调用。
	 *
	 * @param ex 具体的异常.
	 */
	void onFailure(Throwable ex);

}
