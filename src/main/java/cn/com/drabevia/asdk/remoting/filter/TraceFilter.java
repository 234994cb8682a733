/*
 * Invokes the next invoker and afterwards, even when it throws, inspects the trace entries
 * collected on the context. If the time between the first and last entry exceeds HOLD, it logs a
 * warning listing every step with its delay from the previous one.
 */
package cn.com.drabevia.asdk.remoting.filter;

import cn.com.drabevia.asdk.common.Environments;
import cn.com.drabevia.asdk.common.annotation.Activate;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.remoting.filter.Filter;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.util.List;

/**
 * <p>Description: 时序监听过滤器</p>
 */
@Activate(type = {"provider", "consumer"}, order = 100)
public class TraceFilter implements Filter {

    // Read during static initialization from asdk.trace.hold with a default of 1000; a non-numeric
    // setting makes Integer.parseInt throw and class initialization fail.
    private static int HOLD = Integer.parseInt(Environments.getEnv("asdk.trace.hold", "1000"));

    private static final Logger logger = LoggerFactory.getLogger(TraceFilter.class);

    @Override
    public <T extends IContext> Result invoke(Invoker<?, T> invoker, Invocation invocation, T ctx, IDataManager dataManager) throws RemotingException {
        try {
            return invoker.invoke(invocation, ctx);
        } finally {
            List<IContext.TraceItem> traceItems = ctx.getTraces();
            if (!traceItems.isEmpty()) {
                // Only the first and last timestamps are compared; for example, entries at 100,
                // 400 and 1300 give 1200, which exceeds the default of 1000.
                long offset = traceItems.get(traceItems.size() - 1).getTimestamp() - traceItems.get(0).getTimestamp();
                if (offset > HOLD) {
                    warn(invocation, ctx, traceItems);
                }
            }
        }
    }

    private <T extends IContext> void warn(Invocation invocation, T ctx, List<IContext.TraceItem> traceItems) {
        if (logger.isWarnEnabled()) {
            StringBuilder builder = new StringBuilder(1024);
            builder.append("[").append(invocation.getGlobalSequence()).append("]").append(" tracing: ");
            long last = 0;
            for (IContext.TraceItem item : traceItems) {
                // A last value of 0 marks the first item, which is printed with delay 0; for
                // example, timestamps 100 and 400 for steps A and B give "A(0) -> B(300)".
                if (last != 0) {
                    builder.append(" -> ");
                    builder.append(item.getDesc()).append("(").append(item.getTimestamp() - last).append(")");
                } else {
                    builder.append(item.getDesc()).append("(0)");
                }
                last = item.getTimestamp();
            }
            logger.warn(builder.toString());
        }
    }
}
