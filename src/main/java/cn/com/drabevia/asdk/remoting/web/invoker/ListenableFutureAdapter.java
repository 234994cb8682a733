/*
 * Exposes an AsyncResult through the ListenableFuture callback interface. Each registered callback
 * is wrapped in a private IFutureListener and added with addListener. When the result completes,
 * the listener first sets the ConsumerContext captured at construction as the current context on
 * the running thread. It then calls onSuccess with getNow() or onFailure with cause(). clone keeps
 * that context and copies the attachment map, so a cloned handle behaves the same way under a new
 * uuid and timeout.
 */
package cn.com.drabevia.asdk.remoting.web.invoker;

import cn.com.drabevia.asdk.common.future.IFuture;
import cn.com.drabevia.asdk.common.future.IFutureListener;
import cn.com.drabevia.asdk.common.spring.util.concurrent.FailureCallback;
import cn.com.drabevia.asdk.common.spring.util.concurrent.ListenableFuture;
import cn.com.drabevia.asdk.common.spring.util.concurrent.ListenableFutureCallback;
import cn.com.drabevia.asdk.common.spring.util.concurrent.SuccessCallback;
import cn.com.drabevia.asdk.core.remoting.result.AsyncResult;
import cn.com.drabevia.asdk.remoting.ConsumerContext;

import java.util.HashMap;

/**
 * 
 * <p>Title:ListenableFutureAdapter </p>
 * <p>Description: </p>
 *
 */
public class ListenableFutureAdapter extends AsyncResult implements ListenableFuture<Object>{

	/**serialVersionUID  */
	private static final long serialVersionUID = 7767267835693197486L;
	
	/**
	 * Captured when the handle is created and set on whichever thread runs the callbacks, so
	 * callback code sees the caller's consumer context.
	 */
	private final ConsumerContext consumerContext;

	/**
	 * 
	 * @param uuid
	 * @param timeout
	 * @param consumerContext
	 */
	public ListenableFutureAdapter(String uuid, long timeout,ConsumerContext consumerContext) {
		super(uuid, timeout);
		this.consumerContext = consumerContext;
	}

	/**
	 * 
	 * addCallback
	 * @param callback
	 */
	@Override
	public void addCallback(ListenableFutureCallback callback) {

		// A null callback is ignored and nothing is registered.
		if(callback==null){
			return;
		}
		
		super.addListener(new ListenableFutureCallbackAdapter(callback));
	}

	/**
	 * 
	 * addCallback
	 * @param successCallback
	 * @param failureCallback
	 */
	@Override
	public void addCallback(SuccessCallback successCallback, FailureCallback failureCallback) {
		
		// Each non-null callback is registered as its own listener; if both are null, nothing is
		// registered.
		if(successCallback!=null){
		    super.addListener(new SuccessCallbackAdapter(successCallback));
		}
		if(failureCallback!=null){
		    super.addListener(new FailureCallbackAdapter(failureCallback));
		}
	}
	
	
	/**
	 * 
	 * <p>Title:ListenableFutureCallbackAdapter </p>
	 * <p>Description: </p>
	 *
	 */
	private class ListenableFutureCallbackAdapter implements IFutureListener{

		private ListenableFutureCallback<Object> callback;
		
		private ListenableFutureCallbackAdapter(ListenableFutureCallback<Object> callback){
			this.callback=callback;
		}
		
		/**
		 * 
		 * operationCompleted
		 * @param future
		 * @throws Exception
		 */
		@Override
		public void operationCompleted(IFuture future) throws Exception {
			// The context is set before branching, so both outcomes see it. It stays set on that
			// thread after the callback returns.
			ConsumerContext.setCurrentContext(consumerContext);
			if(future.isSuccess()){
				callback.onSuccess(future.getNow());
			}else{
				callback.onFailure(future.cause());
			}
			
		}
	}
	
	/**
	 * 
	 * <p>Title:SuccessCallbackAdapter </p>
	 * <p>Description: </p>
	 *
	 */
	private class SuccessCallbackAdapter implements IFutureListener{

		private SuccessCallback<Object> callback;
		
		private SuccessCallbackAdapter(SuccessCallback<Object> callback){
			this.callback=callback;
		}

		/**
		 * 
		 * operationCompleted
		 * @param future
		 * @throws Exception
		 */
		@Override
		public void operationCompleted(IFuture future) throws Exception {
			ConsumerContext.setCurrentContext(consumerContext);
			// On failure this adapter does nothing; the failure adapter handles that case.
			if(future.isSuccess()){
				callback.onSuccess(future.getNow());
			}
		
		}
	}
	
	/**
	 * 
	 * <p>Title:FailureCallbackAdapter </p>
	 * <p>Description: </p>
	 *
	 */
	private class FailureCallbackAdapter implements IFutureListener{

		private FailureCallback callback;
		
		private FailureCallbackAdapter(FailureCallback callback){
			this.callback=callback;
		}

		/**
		 * 
		 * operationCompleted
		 * @param future
		 * @throws Exception
		 */
		@Override
		public void operationCompleted(IFuture future) throws Exception {
			ConsumerContext.setCurrentContext(consumerContext);
			// On success this adapter does nothing.
			if(!future.isSuccess()){
				callback.onFailure(future.cause());
			}
		}
	}

	/**
	 * 
	 * clone
	 * @param uuid
	 * @param timeout
	 * @return
	 */
	@Override
	public AsyncResult clone(String uuid, long timeout) {
		// The attachments are copied into a new HashMap, so later puts on either handle's map do
		// not show in the other.
		ListenableFutureAdapter asyncResult=new ListenableFutureAdapter(uuid, timeout,consumerContext);
		asyncResult.setAttachments(new HashMap<String,String>(getAttachments()));
		return asyncResult;
	}
}
