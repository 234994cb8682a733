/*
 * Consumer-side filter, activated with order 10, that passes every call straight to the next
 * invoker without any flow-control check.
 */
package cn.com.drabevia.asdk.remoting.filter;

import cn.com.drabevia.asdk.common.annotation.Activate;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.Result;

/**
 * <p>
 * Title: 客户端全局系统流量控制过滤器
 * <／p>
 *
 */
@Activate(type = { "consumer" }, order = 10)
public class ClientGlobleSysFlowctrlFilter extends ManagerFilter {

	@Override
	protected <T extends IContext> Result doInvoke(Invoker<?, T> invoker, Invocation invocation, T ctx,
			IDataManager dataManager) throws RemotingException {
		// Forwards the invocation and context unchanged; the data manager argument is not
		// consulted.
		return invoker.invoke(invocation, ctx);
	}

}
