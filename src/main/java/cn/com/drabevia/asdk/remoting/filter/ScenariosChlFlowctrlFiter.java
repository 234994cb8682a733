/*
 * Applies flow control per scenario and per consumer channel on the provider side. For calls
 * carrying a consumer system code, doInvoke calls compareAndInit on the system's
 * ScenarioChlFlowctrlServiceManager and then fetches the channel's service, passing the call
 * straight through if there is none or it is unusable. Otherwise it registers the service in the
 * ProviderContext, takes a token and checks the request priority. It then either invokes and
 * returns the token when the call completes, or rejects with SDK1557. concurrentStatus runs
 * whichever way the call ends.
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
import cn.com.drabevia.asdk.remoting.flowconctrol.ScenarioChlFlowctrlServiceManager;

@Activate(type = "provider", order = 45)
public class ScenariosChlFlowctrlFiter extends ManagerFilter {

    @Override
    protected boolean canHandle(Invocation invocation) {
        // Calls whose __c_systemcode__ attachment has no text are not handled by this filter.
        return StringUtils.hasText(invocation.getAttachment("__c_systemcode__"));
    }

    /**
     * Builds the rejection text used when priority checking refuses a call, naming host, port,
     * system code, the scenario/version key and the consumer channel.
     */
    private String exceptionMsg(URI uri, String key, String channeName) {
        StringBuilder builder = new StringBuilder();
        builder.append("服务器 [ip=" + uri.getHost() + "," + "port=" + uri.getPort() + "]");
        builder.append(" 已经达到该系统 ");
        builder.append("系统码 [systemCode = " + uri.getSystemCode() + "]");
        builder.append(" 场景渠道粒度[");
        builder.append(" 场景名  = " + key + "]");
        builder.append(",消费者系统维度  ");
        builder.append("[systemId_C = " + channeName + "]");
        builder.append(" 流量控制的最大值,请求会被拒绝!!");
        return builder.toString();
    }

    @Override
    protected <T extends IContext> Result doInvoke(Invoker<?, T> invoker, Invocation invocation, T ctx, IDataManager dataManager) throws RemotingException {
        Result result = null;
        URI uri = invoker.getURI();
        String sceneChlFlowCtrl = invocation.getAttachment("__scenarioschflowcontrol__");
        String channelCode = invocation.getAttachment("__c_systemcode__");
        String systemCode = uri.getSystemCode();//系统码
        String priority = invocation.getAttachment("__priority__");
        String method = invocation.getScenario();
        String version = invocation.getScenarioVersion();
        // This "scenario/scenarioVersion" key appears only in log and exception messages.
        String key = method + "/" + version;

        String service = invocation.getService();
        StringBuilder keyBuilder = new StringBuilder();
        // Note that version holds the scenario version, so service S, scenario m and scenario
        // version 2 give "S/2=m(version:2)".
        keyBuilder.append(service)
                .append("/")
                .append(version)
                .append("=")
                .append(method)
                .append("(version")
                .append(":")
                .append(version)
                .append(")");

        // compareAndInit runs on every call, with the attachment's flow-control setting and the
        // channel, before the lookup below uses the same key and channel.
        ScenarioChlFlowctrlServiceManager.getInstance(systemCode).compareAndInit(systemCode, keyBuilder.toString(), sceneChlFlowCtrl, channelCode);

        ChannelFlowctrlService channelFlowctrlService = ScenarioChlFlowctrlServiceManager.getInstance(systemCode).getChannelFlowctrlService(keyBuilder.toString(), channelCode);

        // Without a service for this key and channel, no token is taken and the call proceeds
        // unchecked.
        if (channelFlowctrlService == null){
            return invoker.invoke(invocation,ctx);
        }

        if (channelFlowctrlService.isUsable() == false) {
            return invoker.invoke(invocation,ctx);
        }


        boolean priorityUsable = false;
        PriorityService priorityService = PriorityService.get(systemCode);
        if (priorityService != null) {
            priorityUsable = priorityService.isUsable();
        }
        // Priority defaults to HIGH unless this system's priority service exists and is usable and
        // the attachment is present. Only then is the attachment parsed as a byte.
        Priority flowPriority = Priority.HIGH;
        if (priorityUsable && StringUtils.hasText(priority)) {
            // A non-numeric __priority__ attachment makes Byte.valueOf throw NumberFormatException
            // before any token is taken.
            flowPriority = Priority.get(Byte.valueOf(priority).byteValue());
        }

        try {
            // The service is registered in the context before the token is consumed, so the
            // context's later token-return calls cover it.
            ProviderContext.getContext().addFlowCtrlService(channelFlowctrlService);
            boolean token = channelFlowctrlService.consumeToken();
            ctx.addTrace("ScenarioChlFlow");
            if (token) {
                boolean passOrNot = channelFlowctrlService.passOrNot(flowPriority);
                if (passOrNot) {
                    result = invoker.invoke(invocation, ctx);
                    if (result instanceof AsyncResult) {
                        // The context is captured before adding the listener, so completion, which
                        // may happen on another thread, returns the token through this call's
                        // context.
                        final ProviderContext context = ProviderContext.getContext();
                        ((AsyncResult) result).addListener(new IFutureListener() {
                            public void operationCompleted(IFuture future) throws Exception {
                                context.flowCtrlServicesReturnToken(null);
                            }
                        });
                    } else {
                        ProviderContext.getContext().flowCtrlServicesReturnToken(null);
                    }
                } else {
                    // When priority checking refuses the call, the token just taken is handed back
                    // before the exception is thrown.
                    String msg = exceptionMsg(uri, key, channelCode);
                    ProviderContext.getContext().flowCtrlServicesReturnToken(null);
                    if (logger.isInfoEnabled()) {
                        logger.info(msg);
                    }
                    throw new RemotingException(SDKErrorCode.SDK1557, SDKErrorCode.SDK1557.getMessage(), new FlowctrlException(msg));
                }
            } else {
                StringBuilder builder = new StringBuilder();
                builder.append("已经达到系统码 [SystemCode = "+ systemCode+" ]");
                builder.append("场景粒度[");
                builder.append(" 场景名  = "+key+"]" + " ,消费者系统维度  ");
                builder.append("[systemId_C = "+channelCode+"]");
                // The no-token message includes the strategy's maxTokens limit.
                builder.append(" 流量控制的最大值 [ max= "+channelFlowctrlService.getTrategy().maxTokens()+"] 请求会被拒绝!");
                if (logger.isInfoEnabled()) {
                    logger.info(builder.toString());
                }
                // This branch passes the service itself to flowCtrlServicesReturnToken, while the
                // other branches pass null.
                ProviderContext.getContext().flowCtrlServicesReturnToken(channelFlowctrlService);
                throw new RemotingException(SDKErrorCode.SDK1557, SDKErrorCode.SDK1557.getMessage(), new FlowctrlException(builder.toString()));
            }
        } finally {
            // Runs after a pass, after either rejection, and when invoke throws.
            channelFlowctrlService.concurrentStatus("系统码 [systemCode = "+systemCode+"]," +
                    "场景粒度流控 [场景名  = "+key+"],消费者系统维度  [systemId_C = "+channelCode+"] 流量控制");
        }
        return result;
    }
}
