package cn.com.drabevia.asdk.common.spring.util.concurrent;

/**
 * 同时扩展{@link SuccessCallback} 和 {@link FailureCallback}两者的
 * 回调接口。
 *
 * @see ListenableFuture#addCallback(ListenableFutureCallback)
 */
public interface ListenableFutureCallback<T> extends SuccessCallback<T>, FailureCallback {
}
