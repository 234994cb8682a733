/*
 * Creates RPC invocations and results. A null uuid lets RpcInvocation generate a sequence through
 * HexUtil, and null arguments become an empty array.
 */
package cn.com.drabevia.asdk.remoting.proxy;

import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.MessageFactory;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.remoting.result.DefaultResult;

/**
 * <i>MessageFactory</i> implementation for <b>RPC</b> remoting message
 * 
 *
 */
public class RPCMessageFactory implements MessageFactory {
	@Override
	public Invocation createInvocation(String service, String version, String scenario, String scenarioVersion,
			Object[] args, String uuid) {
		return new RpcInvocation(service, version, scenario, scenarioVersion, args, uuid);
	}

	@Override
	public Result createResult(String uuid) {
		// The result carries only the uuid; a value or exception is set later.
		return new DefaultResult(uuid);
	}
}
