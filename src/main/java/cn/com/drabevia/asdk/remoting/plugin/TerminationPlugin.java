/*
 * Plugin at order 1 on both sides that rejects calls after shutdown. Provider calls fail with
 * SDK2100 when isInputShutdown() is true; all other calls fail with SDK2101 when
 * isOutputShutdown() is true.
 */
package cn.com.drabevia.asdk.remoting.plugin;

import cn.com.drabevia.asdk.common.annotation.Plugin;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.common.exception.SDKErrorCode;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.remoting.plugin.PluginWrapper;

@Plugin(order = 1, type = { "provider", "consumer" })
public class TerminationPlugin extends PluginWrapper {

    @Override
    public Result invoke(Invocation invocation, IContext ctx) throws RemotingException {
	// The side is chosen by the URI protocol; only "provider" checks the input flag.
	if ("provider".equals(getURI().getProtocol())) {
	    if (isInputShutdown()) {
		// The current time in milliseconds is appended to the message, for example "Server
		// Rejected:" followed by that number.
		throw new RemotingException(SDKErrorCode.SDK2100, "Server Rejected:" + System.currentTimeMillis());
	    }
	} else {
	    if (isOutputShutdown()) {
		throw new RemotingException(SDKErrorCode.SDK2101, "Client Rejected" + System.currentTimeMillis());
	    }
	}
	return super.invoke(invocation, ctx);
    }
}
