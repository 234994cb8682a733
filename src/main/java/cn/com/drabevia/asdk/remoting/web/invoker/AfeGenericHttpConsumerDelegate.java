/*
 * A consumer delegate whose only change from HttpConsumerDelegate is the prepare step. It builds a
 * request handler from the context's invoke metadata through the helper and stores the handler on
 * the context before the call proceeds.
 */
package cn.com.drabevia.asdk.remoting.web.invoker;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.registry.DiscoveryClient;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.remoting.web.HttpContext;
import cn.com.drabevia.asdk.remoting.web.HttpProtocol;
import cn.com.drabevia.asdk.remoting.web.client.FeignHelper;

public class AfeGenericHttpConsumerDelegate<T> extends HttpConsumerDelegate<T> {

	public AfeGenericHttpConsumerDelegate(HttpProtocol protocol, FeignHelper helper, Class<T> type, URI uri, IDataManager manager, DiscoveryClient discovery) {
		super(protocol, helper, type, uri, manager, discovery);
	}

	@Override
	protected void prepare(Invocation invocation, HttpContext ctx) throws RemotingException {
		try {
			ctx.setHandler(helper.createRequestHandler(ctx.getHttpInvokeMetadata()));
		} catch (Exception e) {
			// Any failure while building the handler is wrapped as RemotingException, so the
			// invocation stops before a request is sent.
			throw new RemotingException(e);
		}
	}

}
