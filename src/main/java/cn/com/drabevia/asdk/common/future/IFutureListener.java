package cn.com.drabevia.asdk.common.future;

import java.util.EventListener;

public interface IFutureListener extends EventListener {

	/**
	 * Invoked when the operation associated with the specified {@link IFuture}
     * has been completed.
     *
     * @param future  the source {@link IFuture} which called this callback
	 */
	void operationCompleted(IFuture future) throws Exception;
}
