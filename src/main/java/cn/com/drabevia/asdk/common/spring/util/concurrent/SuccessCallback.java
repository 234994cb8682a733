package cn.com.drabevia.asdk.common.spring.util.concurrent;

import org.springframework.lang.Nullable;

/**
 * 成功完成时, 异步操作的简单回调接口。
 * 当操作失败时，不接收异常。
 *
 * @see ListenableFuture#addCallback(ListenableFutureCallback)
 * @see ListenableFuture#addCallback(SuccessCallback, FailureCallback)
 */
public interface SuccessCallback<T> {

	/**
	 * 异步操作成功时调用。
	 *
	 * @param result 操作的结果
	 */
	void onSuccess(@Nullable T result);

}
