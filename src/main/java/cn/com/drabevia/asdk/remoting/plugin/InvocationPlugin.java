/*
 * Provider plugin at order 0 that makes sure the "__service__" and "__version__" attachments are
 * set. It fills both from the invoker's URI when either one is missing.
 */
package cn.com.drabevia.asdk.remoting.plugin;

import cn.com.drabevia.asdk.common.annotation.Plugin;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.remoting.plugin.PluginWrapper;

@Plugin(order = 0, type = "provider")
public class InvocationPlugin<T> extends PluginWrapper<T, IContext> {

	@Override
	protected void init() {

	}

	@Override
	public Result invoke(Invocation invocation, IContext ctx) throws RemotingException {
		String serviceCode = invocation.getAttachment("__service__");
		String serviceVersion = invocation.getAttachment("__version__");
		// Both are overwritten together: a blank service code, or an empty (but not merely blank)
		// version, replaces both values with the URI's.
		if (StringUtils.isBlank(serviceCode) || StringUtils.isEmpty(serviceVersion)) {
			serviceCode = getURI().getService();
			serviceVersion = getURI().getVersion();
			invocation.setAttachment("__service__", serviceCode);
			invocation.setAttachment("__version__", serviceVersion);
		}
		return super.invoke(invocation, ctx);
	}

	@Override
	public void destroy() {
		super.destroy();
	}

}
