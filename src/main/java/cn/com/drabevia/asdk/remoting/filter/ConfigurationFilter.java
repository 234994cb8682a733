/*
 * Filter that, when constructed, opens and closes each configuration.xml resource that the system
 * class loader can see, ignoring any failure. At call time it runs each filter in its list, if the
 * list is set, before invoking the next invoker itself.
 */
package cn.com.drabevia.asdk.remoting.filter;

import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.remoting.filter.Filter;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;

public class ConfigurationFilter implements Filter {
	public static final String configName = "configuration.xml";

	private List<Filter> filters;

	public ConfigurationFilter() {
		init();
	}

	private void init() {
		try {
			Thread.currentThread().getContextClassLoader();
			// Resources are searched through the system class loader, and every match on the class
			// path is visited.
			Enumeration<URL> urls = ClassLoader.getSystemResources(configName);
			URL url;
			while (urls.hasMoreElements()) {
				url = urls.nextElement();
				InputStream is = null;
				try {
					is = url.openStream();
				} catch (Exception e) {

				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (Exception e) {

						}
					}
				}
			}
		} catch (Exception e) {

		}

	}

	@Override
	public <T extends IContext> Result invoke(Invoker<?, T> invoker, Invocation invocation, T ctx,
			IDataManager dataManager) throws RemotingException {
		// Each listed filter receives the same invoker, invocation, context and data manager.
		// Their results are not returned; the result is always that of the final invoker call.
		if (filters != null) {
			int size = filters.size();
			Filter filter;
			for (int i = 0; i < size; i++) {
				filter = filters.get(i);
				filter.invoke(invoker, invocation, ctx, dataManager);
			}
		}
		return invoker.invoke(invocation, ctx);
	}

}
