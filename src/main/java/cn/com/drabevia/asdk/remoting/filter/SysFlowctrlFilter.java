/*
 * Applies system-wide token-bucket flow control for the provider's system code ahead of the
 * business invoker. doInvoke resolves a SysFlowctrlService and an optional PriorityService for the
 * URI's system code and derives the request priority. If the bucket is usable, doInvoke registers
 * it on the ProviderContext, consumes a token and checks priority admission. A failure throws
 * RemotingException with SDK1551. An admitted call returns its token right after invoke or, for an
 * AsyncResult, when the future completes.
 */
package cn.com.drabevia.asdk.remoting.filter;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.annotation.Activate;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.common.exception.SDKErrorCode;
import cn.com.drabevia.asdk.common.future.IFuture;
import cn.com.drabevia.asdk.common.future.IFutureListener;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.remoting.result.AsyncResult;
import cn.com.drabevia.asdk.remoting.ProviderContext;
import cn.com.drabevia.asdk.remoting.flowconctrol.FlowctrlException;
import cn.com.drabevia.asdk.remoting.flowconctrol.Priority;
import cn.com.drabevia.asdk.remoting.flowconctrol.PriorityService;
import cn.com.drabevia.asdk.remoting.flowconctrol.SysFlowctrlService;

/**
 * <p>Description: 系统级别全局维度流量控制过滤器</p>
 */
@Activate(type = "provider", order = 10)
public class SysFlowctrlFilter extends ManagerFilter {

    /**
     * Message for a priority rejection; it names the host, port and system code but, unlike the
     * token-exhaustion message, not the bucket maximum.
     */
    private String exceptionMsg(URI uri) {
        StringBuilder builder = new StringBuilder();
        builder.append("服务器 [ip=" + uri.getHost() + ",port=" + uri.getPort() + "]")
                .append(" 已经达到系统码为:" + uri.getSystemCode() + " 的系统粒度全局维度")
                .append("流量控制的最大值，请求被拒绝!");
        return builder.toString();
    }

    @Override
    protected <T extends IContext> Result doInvoke(Invoker<?, T> invoker, Invocation invocation, T ctx, IDataManager dataManager) throws RemotingException {
        Result result = null;
        URI uri = invoker.getURI();
        String priority = invocation.getAttachment("__priority__");
        String systemCode = uri.getSystemCode();

        //系统基线令牌桶服务
        SysFlowctrlService sysFlowCtrlService = SysFlowctrlService.get(systemCode);
        // Stays false when no service is registered for the system code, which sends the call down
        // the pass-through branch.
        boolean isSysFlowCtrlsUeable = false;
        if (sysFlowCtrlService != null) {
            isSysFlowCtrlsUeable = sysFlowCtrlService.isUsable();
        }
        // 利用优先级服务判断是当前流量是否是高流量
        boolean priorityUsable = false;
        // A missing PriorityService is only logged at debug level and does not block the call.
        PriorityService priorityService = PriorityService.get(systemCode);
        if (priorityService != null) {
            priorityUsable = priorityService.isUsable();
        }else {
            if (logger.isDebugEnabled()){
                logger.debug("没有设置优先级配置!!!");
            }
        }
        // Defaults to HIGH unless a PriorityService exists and is usable. Then the attachment is
        // parsed as a byte, keeping HIGH when it is absent or not numeric.
        Priority py = Priority.HIGH;
        if (priorityUsable) {
            try {
                // A numeric value outside the byte range, such as "200", also makes Byte.valueOf
                // throw NumberFormatException and falls back to HIGH.
                py = Priority.get(Byte.valueOf(priority));
            } catch (NumberFormatException e) {
                py = Priority.HIGH;
            }
            if (logger.isDebugEnabled()){
                logger.debug("优先级开关为打开状态,场景优先级为："+py);
            }
        }else {
            if (logger.isDebugEnabled()){
                logger.debug("优先级开关为关闭状态!!!");
            }
        }

        if (isSysFlowCtrlsUeable) {

            try {
                // Registration precedes consumeToken so the context holds the service for every
                // later return call, including the one on the rejection path.
                ProviderContext.getContext().addFlowCtrlService(sysFlowCtrlService);
                // 基线令牌消费判断
                final boolean token = sysFlowCtrlService.consumeToken();
                ctx.addTrace("SysFlow");
                if (!token) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("已经达到系统码为 ")
                            .append("[systemCode = " + systemCode + "]")
                            .append(" 的系统粒度全局维度")
                            .append("流量控制的最大值 ")
                            .append("[ max= " + sysFlowCtrlService.getTrategy().maxTokens() + "]")
                            .append(" 请求会被拒绝!");
                    if (logger.isInfoEnabled()) {
                        logger.info(builder.toString());
                    }
                    // 系基线业务令牌归还
                    ProviderContext.getContext().flowCtrlServicesReturnToken(sysFlowCtrlService);
                    // SDK1551 separates this global rejection from the channel filter's SDK1555;
                    // the same code is reused for the priority rejection below.
                    throw new RemotingException(SDKErrorCode.SDK1551, SDKErrorCode.SDK1551.getMessage(), new FlowctrlException(builder.toString()));
                }
                // 业务流控优先级判断
                final boolean passOrNot = sysFlowCtrlService.passOrNot(py);
                // Reached only after a token was consumed; a refusal here still asks the context
                // to return tokens before throwing.
                if (!passOrNot) {
                    String msg = exceptionMsg(uri);
                    if (logger.isInfoEnabled()) {
                        logger.info(msg);
                    }
                    // 系基线业务令牌归还
                    ProviderContext.getContext().flowCtrlServicesReturnToken(null);
                    throw new RemotingException(SDKErrorCode.SDK1551, SDKErrorCode.SDK1551.getMessage(), new FlowctrlException(msg));
                }
                // 业务处理
                result = invoker.invoke(invocation, ctx);
                // For async results the token return is deferred to the future's completion
                // listener, using the context captured on this thread; otherwise the token is
                // returned right after invoke.
                if (result instanceof AsyncResult) {
                    final ProviderContext context = ProviderContext.getContext();
                    ((AsyncResult) result).addListener(new IFutureListener() {
                        @Override
                        public void operationCompleted(IFuture future) throws Exception {
                            context.flowCtrlServicesReturnToken(null);
                        }
                    });
                } else {
                    // 系统令牌归还
                    ProviderContext.getContext().flowCtrlServicesReturnToken(null);
                }
            } finally {
                // Executes after success, after either rejection, and after an exception from the
                // invoker.
                sysFlowCtrlService.concurrentStatus("系统码 [systemCode = " + systemCode + "] 的系统粒度全局维度流控");
            }
        }else {

        // Unusable or absent bucket: the call is invoked directly, with no token and no trace
        // entry.
        result = invoker.invoke(invocation, ctx);
    }

        return result;
    }
}
