package cn.com.drabevia.asdk.common.spring.util.concurrent;

import java.util.concurrent.Future;

/**
 * 扩展{@link Future}，添加了注册回调的方法，
 * 完成后，将调用回调。
 *
 */
public interface ListenableFuture<T> extends Future<T> {
	/**
	 * 添加给定回调以发布到此 {@code Future}。
	 * <p>
	 * 回调将从以下条件发布：
	 * <ul>
	 * <li>成功完成：{@code Future#get()} 返回值。</li>
	 * <li>失败：{@code Throwable} 由{@code Future.get()}抛出。</li>
	 * </ul>
	 *
	 * @param callback 当 {@code Future} 完成时，要发布 {@code ListenableFutureCallback}。
	 */
	void addCallback(ListenableFutureCallback<? super T> callback);

	/**
	 * 添加给定的成功和失败回调到要发布的此 {@code Future} 中。
	 * <p>
	 * 回调将从以下条件发布：
	 * <ul>
	 * <li>成功完成：{@code Future#get()} 返回值。</li>
	 * <li>失败：{@code Throwable} 由{@code Future.get()}抛出。</li>
	 * </ul>
	 *
	 * @param successCallback 当 {@code Future} 成功完成时，要发布的 {@code SuccessCallback}。
	 * @param failureCallback 在 {@code Future} 由于异常完成时，要发布的 {@code FailureCallback}。
	 */
	void addCallback(SuccessCallback<? super T> successCallback, FailureCallback failureCallback);

}
