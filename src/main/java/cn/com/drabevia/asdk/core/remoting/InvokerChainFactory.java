/*
 * Wraps an Invoker in layers that ServiceLoader supplies for the invoker's URI protocol.
 * buildInvokerFilterChain nests one anonymous Invoker per Filter; each layer sends invoke to its
 * Filter along with the next layer and the shared IDataManager. Every other method on a layer
 * delegates straight to the original invoker. buildInvokerPluginChain instead links Plugin
 * instances by calling setInvoker on each one. Both methods walk their list backwards, so the
 * first element becomes the outermost layer, and both log the resulting order at info level.
 */
package cn.com.drabevia.asdk.core.remoting;

import cn.com.drabevia.asdk.common.ServiceLoader;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.remoting.filter.Filter;
import cn.com.drabevia.asdk.core.remoting.plugin.Plugin;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.util.List;

public class InvokerChainFactory {

    private static final Logger logger = LoggerFactory.getLogger(InvokerChainFactory.class);

    @SuppressWarnings("unchecked")
    public static <T, CONTEXT extends IContext> Invoker<T, CONTEXT> buildInvokerFilterChain(final Invoker<T, CONTEXT> invoker, final IDataManager dataManager) {
        Invoker<T, CONTEXT> end = invoker;
        URI uri = invoker.getURI();
        long t1 = System.currentTimeMillis();
        // Uses only the filters the loader activates for this protocol. The time the lookup takes
        // is logged at debug level.
        List<Filter> filters = ServiceLoader.getServiceLoader(Filter.class).getActivateService(uri.getProtocol());

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("过滤组件载入耗时：%s ms", System.currentTimeMillis() - t1));
        }

        // A null or empty filter list returns the original invoker unwrapped.
        if (filters == null) {
            return end;
        }
        int size = filters.size();

        if (size == 0) {
            return end;
        }

        StringBuilder builder = new StringBuilder();

        // Iterating from the last index down means the last wrapper built wraps filter 0. With
        // filters [A, B], a call runs A, then B, then the original invoker.
        for (int i = size - 1; i >= 0; i--) {

            Filter filter = filters.get(i);
            // Copied into a local so that each wrapper's invoke reaches the layer built just
            // before it, not whatever end holds later.
            Invoker<T, CONTEXT> next = end;

            end = new Invoker<T, CONTEXT>() {
                @Override
                public Class<T> getInterface() {
                    return invoker.getInterface();
                }

                @Override
                public Class<T>[] getInterfaces() {
                    return invoker.getInterfaces();
                }

                @Override
                public URI getURI() {
                    return invoker.getURI();
                }

                @Override
                public boolean isAvailable() {
                    return invoker.isAvailable();
                }

                @Override
                public Result invoke(Invocation invocation, CONTEXT ctx) throws RemotingException {
                    // Only invoke passes through the filter, and the filter decides whether and
                    // how to call next.
                    return filter.invoke(next, invocation, ctx, dataManager);
                }

                @Override
                public void destroy() {
                    // destroy, the shutdown calls and the getters all go to the original invoker,
                    // so calling them on any layer skips every filter.
                    invoker.destroy();
                }

                @Override
                public String toString() {
                    return invoker.toString();
                }

                @Override
                public IDataManager getDataManager() {
                    return invoker.getDataManager();
                }

                @Override
                public Protocol<CONTEXT> protocol() {
                    return invoker.protocol();
                }

                @Override
                public Object getTarget() {
                    return invoker.getTarget();
                }

                @Override
                public void shutdownInput() {
                    invoker.shutdownInput();
                }

                @Override
                public void shutdownOutput() {
                    invoker.shutdownOutput();
                }

                @Override
                public boolean isInputShutdown() {
                    return invoker.isInputShutdown();
                }

                @Override
                public boolean isOutputShutdown() {
                    return invoker.isOutputShutdown();
                }
            };

            // Prepending in reverse order leaves the lines in list order. With filters A and B the
            // text becomes "(0):A -> \n(1):B -> \n" before the header and closing bracket are
            // added.
            builder.insert(0, "\n");
            builder.insert(0, " -> ");
            builder.insert(0, filter.getClass().getName());
            builder.insert(0, ":");
            builder.insert(0, "(" + i + ")");
        }

        builder.insert(0, "Filter chain [\n");
        builder.append("]");

        if (logger.isInfoEnabled()) {
            logger.info(String.format("过滤链:%s", builder.toString()));
        }

        return end;
    }

    @SuppressWarnings("unchecked")
    public static <T, CONTEXT extends IContext> Invoker<T, CONTEXT> buildInvokerPluginChain(final Invoker<T, CONTEXT> invoker) {

        Invoker<T, CONTEXT> end = invoker;
        URI uri = invoker.getURI();

        // Plugins come from getPluginService, not from the activate lookup used for filters.
        List<Plugin> plugins = ServiceLoader.getServiceLoader(Plugin.class).getPluginService(uri.getProtocol());

        if (plugins == null) {
            return end;
        }
        int size = plugins.size();

        if (size == 0) {
            return end;
        }

        StringBuilder builder = new StringBuilder();

        for (int i = size - 1; i >= 0; i--) {
            // The raw Plugin element is assigned to the parameterized type without a check; the
            // unchecked suppression covers this.
            Plugin<T, CONTEXT> plugin = plugins.get(i);
            // The chain built so far becomes this plugin's next invoker, and the plugin itself
            // then becomes the new head.
            plugin.setInvoker(end);
            end = plugin;
            builder.insert(0, "\n");
            builder.insert(0, " -> ");
            builder.insert(0, plugin.getClass().getName());
            builder.insert(0, ":");
            builder.insert(0, "(" + i + ")");
        }

        builder.insert(0, "Plugin chain [\n");
        builder.append("]");

        if (logger.isInfoEnabled()) {
            logger.info(String.format("包装链:%s", builder.toString()));
        }

        return end;
    }

}
