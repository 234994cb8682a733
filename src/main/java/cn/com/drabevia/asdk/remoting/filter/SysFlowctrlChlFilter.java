/*
 * Applies token-bucket flow control to provider calls, keyed by the provider's system code and the
 * caller's channel code, ahead of the business invoker. doInvoke finds the SysFlowCtrlChlService
 * registered for the URI's system code and takes its ChannelFlowctrlService for the channel
 * attachment. When that service is usable, doInvoke registers it on the ProviderContext, consumes
 * a token and checks priority admission before invoking. A rejection throws RemotingException with
 * SDK1555, wrapping a FlowctrlException. Tokens go back through the ProviderContext at once for
 * synchronous results, or in a completion listener for an AsyncResult. Without a usable channel
 * service the call passes straight through.
 */
package cn.com.drabevia.asdk.remoting.filter;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.annotation.Activate;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.common.exception.SDKErrorCode;
import cn.com.drabevia.asdk.common.future.IFuture;
import cn.com.drabevia.asdk.common.future.IFutureListener;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.remoting.result.AsyncResult;
import cn.com.drabevia.asdk.remoting.ProviderContext;
import cn.com.drabevia.asdk.remoting.flowconctrol.ChannelFlowctrlService;
import cn.com.drabevia.asdk.remoting.flowconctrol.FlowctrlException;
import cn.com.drabevia.asdk.remoting.flowconctrol.Priority;
import cn.com.drabevia.asdk.remoting.flowconctrol.PriorityService;
import cn.com.drabevia.asdk.remoting.flowconctrol.SysFlowCtrlChlService;

/**
 * <p>Description: 系统码+渠道码维度流量控制过滤器</p>
 */
@Activate(type = "provider", order = 15)
public class SysFlowctrlChlFilter extends ManagerFilter {

    /**
     * Builds the rejection text for a failed priority check; the channel service object is
     * concatenated directly, so the bracket shows whatever its toString yields.
     */
    private String channelExceptionMsg(URI uri, ChannelFlowctrlService channelFlowctrlService) {
        StringBuilder builder = new StringBuilder();
        builder.append("服务器 [ip=" + uri.getHost() + ",port=" + uri.getPort() + "]")
                .append(" 系统码为:" + uri.getSystemCode() + " 的系统粒度消费者系统维度")
                .append("  [systemId_C =" + channelFlowctrlService + "]")
                .append(" 流量控制的最大值,请求会被拒绝!!");
        return builder.toString();
    }

    @Override
    protected boolean canHandle(Invocation invocation) {
        // Returns true only when both the priority and the caller system code attachments have
        // text; for example, a call carrying a priority but no channel code returns false.
        String priority = invocation.getAttachment("__priority__");
        String channel = invocation.getAttachment("__c_systemcode__");
        return StringUtils.hasText(priority) && StringUtils.hasText(channel);
    }

    @Override
    protected <T extends IContext> Result doInvoke(Invoker<?, T> invoker, Invocation invocation, T ctx, IDataManager dataManager) throws RemotingException {
        Result result = null;
        URI uri = invoker.getURI();
        String priority = invocation.getAttachment("__priority__");
        String channel = invocation.getAttachment("__c_systemcode__");
        String systemCode = uri.getSystemCode();
        // 消费者系统基线令牌桶服务
        ChannelFlowctrlService channelFlowctrlService = null;
        // The lookup is keyed first by the provider's own system code and then narrowed by the
        // caller's channel code; if either level is missing, channelFlowctrlService stays null and
        // flow control is skipped.
        SysFlowCtrlChlService sysFlowCtrlChlService = SysFlowCtrlChlService.get(systemCode);
        if (channel != null && sysFlowCtrlChlService != null) {
            channelFlowctrlService = sysFlowCtrlChlService.getChannelFlowctrlService(channel);
        }
        boolean isSysChlFlowCtrlUseable = false;
        if (channelFlowctrlService != null) {
            isSysChlFlowCtrlUseable = channelFlowctrlService.isUsable();
        }
        // 利用优先级服务判断是当前流量是否是高流量
        boolean priorityUsable = false;
        PriorityService priorityService = PriorityService.get(systemCode);
        if (priorityService != null) {
            priorityUsable = priorityService.isUsable();
        }
        // Priority stays HIGH unless a usable PriorityService is registered for this system code;
        // only then is the attachment parsed as a byte and mapped through Priority.get.
        Priority py = Priority.HIGH;
        if (priorityUsable) {
            py = Priority.get(Byte.valueOf(priority));
        }
        if (isSysChlFlowCtrlUseable) {
            try {
                // The service is registered on the per-call ProviderContext before any token is
                // taken, and every later flowCtrlServicesReturnToken call goes through that same
                // context.
                ProviderContext.getContext().addFlowCtrlService(channelFlowctrlService);
                final boolean token = channelFlowctrlService.consumeToken();
                // The trace entry is recorded whether or not a token was obtained.
                ctx.addTrace("SysChlFlow");
                if (!token) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("已经达到系统码 ")
                            .append("[SystemCode = " + systemCode + " ]")
                            .append("的系统粒度对消费者系统维度 ")
                            .append(" [systemId_C = " + channel + " ]")
                            .append(" 的流量控制的最大值 ")
                            .append("[ max= " + channelFlowctrlService.getTrategy().maxTokens() + " ]")
                            .append(" 请求会被拒绝!");
                    if (logger.isInfoEnabled()) {
                        logger.info(builder.toString());
                    }
                    // 系基线业务令牌归还
                    ProviderContext.getContext().flowCtrlServicesReturnToken(channelFlowctrlService);
                    // SDK1555 marks a channel-dimension rejection; the wrapped FlowctrlException
                    // carries the detailed text, including the bucket's maxTokens.
                    throw new RemotingException(SDKErrorCode.SDK1555, SDKErrorCode.SDK1555.getMessage(), new FlowctrlException(builder.toString()));
                }
                // 业务流控优先级判断
                final boolean passOrNot = channelFlowctrlService.passOrNot(py);
                if (!passOrNot) {
                    String msg = channelExceptionMsg(uri, channelFlowctrlService);
                    if (logger.isInfoEnabled()) {
                        logger.info(msg);
                    }
                    // 系基线业务令牌归还
                    ProviderContext.getContext().flowCtrlServicesReturnToken(null);
                    throw new RemotingException(SDKErrorCode.SDK1555, SDKErrorCode.SDK1555.getMessage(), new FlowctrlException(msg));
                }
                // 业务处理
                result = invoker.invoke(invocation, ctx);
                // For an AsyncResult the token is held until the future completes, so the context
                // is captured now and the listener returns the token later; a synchronous result
                // returns it immediately.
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
                // Runs on every exit from the guarded block, including both rejections and
                // exceptions from the invoker, with a label naming the system code and channel.
                channelFlowctrlService.concurrentStatus("系统码 [systemCode = " + systemCode + "] 的系统粒度消费者系统维度 " + " [systemId_C = " + channel + " ] 流控");
            }
        } else {
            // No usable channel bucket: the call proceeds with no token handling and no trace
            // entry.
            result = invoker.invoke(invocation, ctx);
        }
        return result;
    }
}
