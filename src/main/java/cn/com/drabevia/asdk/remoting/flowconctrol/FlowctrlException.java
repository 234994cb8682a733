/*
 * Flow-control error type that adds nothing to SDKException; its three constructors pass a
 * message, a cause or both straight to the parent.
 */
package cn.com.drabevia.asdk.remoting.flowconctrol;

import cn.com.drabevia.asdk.common.exception.SDKException;

public class FlowctrlException  extends SDKException {
	
	private static final long serialVersionUID = -8931906236402944160L;
	
	public FlowctrlException(String message, Throwable cause) {
		super(message ,cause);
	}
	
	public FlowctrlException(String message) {
		super(message);
	}
	
	public FlowctrlException(Throwable cause) {
		super(cause);
	}
}
