/*
 * Applies per-group flow control on the provider side to calls that carry both a physical group
 * and a priority attachment. ManagerFilter.invoke calls doInvoke only when canHandle passes, a
 * data manager is present and the call is not a health check. doInvoke finds the group's
 * flow-control service and the priority service by system code. It then takes a token, checks the
 * priority and calls the next invoker. Tokens go back through ProviderContext: at once on
 * rejection or a synchronous result, or from a listener when an AsyncResult completes.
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
import cn.com.drabevia.asdk.remoting.flowconctrol.FlowctrlException;
import cn.com.drabevia.asdk.remoting.flowconctrol.GroupFlowctrlService;
import cn.com.drabevia.asdk.remoting.flowconctrol.GroupFlowctrlServiceManager;
import cn.com.drabevia.asdk.remoting.flowconctrol.Priority;
import cn.com.drabevia.asdk.remoting.flowconctrol.PriorityService;

@Activate(type = "provider", order = 20)
public class GroupFlowctrlFilter extends ManagerFilter {

    @Override
    protected boolean canHandle(Invocation invocation) {
        // Both attachments must have text, and doInvoke relies on this when it parses the priority
        // and looks up the group.
        String physicalGroup = invocation.getAttachment("__physicalgroup__");
        String priority = invocation.getAttachment("__priority__");
        return StringUtils.hasText(physicalGroup) && StringUtils.hasText(priority);
    }

    /**
     * Builds the priority-rejection message from the invoker URI's host, port and system code plus
     * the group name.
     */
    private String exceptionMsg(URI uri, String physicalGroup) {
        return "服务器 [ip=" + uri.getHost() + ",port=" + uri.getPort() + "] 已经达到该系统系统码 [systemCode = "
                + uri.getSystemCode() +  "] 分组粒度[分组名=" + physicalGroup + "] 全局维度流量控制的最大值"
                + ",请求会被拒绝!!";
    }

    @Override
    protected <T extends IContext> Result doInvoke(Invoker<?, T> invoker, Invocation invocation, T ctx,
                                                   IDataManager manager) throws RemotingException {
        Result result = null;
        URI uri = invoker.getURI();
        String physicalGroup = invocation.getAttachment("__physicalgroup__");
        String priority = invocation.getAttachment("__priority__");
        GroupFlowctrlService groupFlowctrlService = null;
        String systemCode = uri.getSystemCode();
        if (physicalGroup != null) {
            // With no manager registered for the system code, the call passes straight through: no
            // token is taken and no status is logged.
            GroupFlowctrlServiceManager groupFlowctrlServiceManager = GroupFlowctrlServiceManager.get(systemCode);
            if (groupFlowctrlServiceManager == null) {
                return invoker.invoke(invocation, ctx);
            }
            groupFlowctrlService = groupFlowctrlServiceManager.getGroupFlowctrlService(physicalGroup);
        }
        boolean isGrpFlowCtrlUsable = false;
        boolean priorityUsable = false;
        PriorityService priorityService = PriorityService.get(systemCode);
        if (priorityService != null) {
            priorityUsable = priorityService.isUsable();
        }
        // Priority stays HIGH unless the system's priority service exists and is usable. Only then
        // is the attachment parsed as a decimal byte, so "3" gives 3, and text that Byte.valueOf
        // cannot parse throws NumberFormatException before any token is taken.
        Priority py = Priority.HIGH;
        if (priorityUsable) {
            py = Priority.get(Byte.valueOf(priority).byteValue());
        }

        if (groupFlowctrlService != null) {
            isGrpFlowCtrlUsable = groupFlowctrlService.isUsable();
        }

        if (isGrpFlowCtrlUsable) {
            try {
                // The service is added to the current ProviderContext before a token is consumed,
                // and every release call below goes through this context.
                ProviderContext.getContext().addFlowCtrlService(groupFlowctrlService);
                boolean token = groupFlowctrlService.consumeToken();
                ctx.addTrace("GroupFlow");
                // With no token left, the rejection is logged at info, the token is handed back
                // through the context, and the call fails with SDK1552 wrapping a
                // FlowctrlException.
                if(!token) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("已经达到该系统 [systemCode = " + systemCode + "] 分组粒度[ 分组名 = " + physicalGroup + "] 全局维度流量控制的最大值 [ max= "
                            + groupFlowctrlService.getTrategy().maxTokens() + "] 请求会被拒绝!");
                    if (logger.isInfoEnabled()) {
                        logger.info(builder.toString());
                    }

                    ProviderContext.getContext().flowCtrlServicesReturnToken(groupFlowctrlService);
                    throw new RemotingException(SDKErrorCode.SDK1552, SDKErrorCode.SDK1552.getMessage(),
                            new FlowctrlException(builder.toString()));
                }

                // A second check, by priority, made after the token has been consumed; a refusal
                // also releases through the context and fails with SDK1552.
                boolean passOrNot = groupFlowctrlService.passOrNot(py);
                if (!passOrNot) {
                    String msg = exceptionMsg(uri, physicalGroup);
                    if (logger.isInfoEnabled()) {
                        logger.info(msg);
                    }

                    ProviderContext.getContext().flowCtrlServicesReturnToken(null);
                    throw new RemotingException(SDKErrorCode.SDK1552, SDKErrorCode.SDK1552.getMessage(), new FlowctrlException(msg));
                }

                result = invoker.invoke(invocation, ctx);
                if (result instanceof AsyncResult) {
                    // The context is captured now so that the completion callback releases through
                    // this call's context, not whatever getContext returns when the future
                    // finishes.
                    final ProviderContext context = ProviderContext.getContext();
                    ((AsyncResult) result).addListener(new IFutureListener() {
                        @Override
                        public void operationCompleted(IFuture future) throws Exception {
                            //异步结果完成时释放令牌
                            context.flowCtrlServicesReturnToken(null);
                        }
                    });
                }
                else {
                    ProviderContext.getContext().flowCtrlServicesReturnToken(null);
                }
            } finally {
                // Runs on every exit from the try, including both rejections, with a label naming
                // the system code and group.
                groupFlowctrlService.concurrentStatus("系统码 [systemCode = " + systemCode +  "] 分组粒度渠道[ 分组名  = " + physicalGroup + "] 全局维度流量控制");
            }
        }
        else {
            result = invoker.invoke(invocation, ctx);
        }

        return result;
    }
}
