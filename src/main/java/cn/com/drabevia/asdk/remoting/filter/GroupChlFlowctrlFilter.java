/*
 * Applies provider-side flow control for a combination of physical group and consumer system code.
 * canHandle requires the group, priority and consumer system code attachments. doInvoke finds the
 * channel service through the provider system's group-channel manager and works out the call's
 * priority. When that service is usable, the call must first consume a token and then pass the
 * priority check, and a rejection returns the token and throws SDK1556. Tokens for admitted calls
 * are returned once the result is ready, either at once or when an asynchronous result completes.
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
import cn.com.drabevia.asdk.remoting.flowconctrol.GroupChlFlowctrlServiceManager;
import cn.com.drabevia.asdk.remoting.flowconctrol.Priority;
import cn.com.drabevia.asdk.remoting.flowconctrol.PriorityService;

/***
 * 分组渠道流控过滤器 1、如果消费者 没有携带 分组|优先级信息|渠道，那么不对分组渠道流控
 * 2、如果提供者，没有对 提供者分组渠道流控进行设置，那么直接跳过该过滤器
 * 3、如果上面两个来源的数据条件都符合，那么针对渠道进行流控控制
 * 
 * **/
@Activate(type = "provider", order = 25)
public class GroupChlFlowctrlFilter extends ManagerFilter {

  @Override
  protected boolean canHandle(Invocation invocation) {

    // 判断消费者是否携带分组，优先级，渠道 属性
    String physicalGroup = invocation.getAttachment("__physicalgroup__");
    String priority = invocation.getAttachment("__priority__");
    // The channel is the consumer's system code taken from the attachments.
    String channel = invocation.getAttachment("__c_systemcode__");

    if (!StringUtils.hasText(physicalGroup) || !StringUtils.hasText(priority)
        || !StringUtils.hasText(channel)) {
      return false;
    }
    return true;
  }

  /**
   * Builds the rejection text for the priority check, naming the server host and port, provider
   * system code, group and consumer system code.
   */
  private String channelExceptionMsg(URI uri, String physicalGroup, String channel) {

    StringBuilder builder = new StringBuilder();

    builder.append("服务器 [ip=");
    builder.append(uri.getHost());
    builder.append(",");
    builder.append("port=");
    builder.append(uri.getPort());
    builder.append("] 已经达到该系统 ");
    builder.append("系统码 [systemCode = ");
    builder.append(uri.getSystemCode());
    builder.append("] 分组粒度渠道");
    builder.append("[ 分组名  = ");
    builder.append(physicalGroup);
    builder.append("],");
    builder.append("消费者系统维度  [systemId_C = ");
    builder.append(channel);
    builder.append("] 流量控制的最大值,请求会被拒绝!!");

    return builder.toString();
  }

  @Override
  protected <T extends IContext> Result doInvoke(Invoker<?, T> invoker, Invocation invocation, T ctx,
      IDataManager dataManager) throws RemotingException {

    Result result = null;

    URI uri = invoker.getURI();
    // 分组，优先级，渠道
    String physicalGroup = invocation.getAttachment("__physicalgroup__");
    String priority = invocation.getAttachment("__priority__");
    String systemCode = uri.getSystemCode();
    String channel = invocation.getAttachment("__c_systemcode__");

    ChannelFlowctrlService chlFlowctrlService = null;
    // Flow settings are keyed by the provider's system code; when none are registered, the call
    // goes straight to the invoker.
    if (physicalGroup != null && channel != null) {
      GroupChlFlowctrlServiceManager groupChlFlowctrlServiceManager =
          GroupChlFlowctrlServiceManager.get(systemCode);
      if (groupChlFlowctrlServiceManager == null) {
        return invoker.invoke(invocation, ctx);

      }
      // 查找 系统码|分组|渠道 的流控 封装
      chlFlowctrlService = GroupChlFlowctrlServiceManager.get(systemCode).getChannelFlowctrlService(
          physicalGroup, channel);
    }

    boolean isGrpChlFlowCtrlUsable = false;
    boolean priorityUsable = false;

    PriorityService priorityService = PriorityService.get(systemCode);

    if (priorityService != null) {
      priorityUsable = priorityService.isUsable();
    }
    // Priority stays HIGH unless the system's priority service is usable; the attachment must then
    // parse as a byte, or Byte.valueOf throws NumberFormatException.
    Priority py = Priority.HIGH;
    if (priorityUsable) {
      py = Priority.get(Byte.valueOf(priority).byteValue());
    }

    if ((chlFlowctrlService) != null) {
      isGrpChlFlowCtrlUsable = chlFlowctrlService.isUsable();
    }
    // Without a usable channel service the call is passed on with no token handling.
    if (isGrpChlFlowCtrlUsable) {
      try {
        // 先保存 分组渠道流控的 providerContext,方便使用线程并发后归还令牌
        ProviderContext.getContext().addFlowCtrlService(chlFlowctrlService);
        // 当前业务流控消费&&返回值
        boolean token = chlFlowctrlService.consumeToken();
        // Both rejection paths below return the token through the provider context before
        // throwing, so a refused call does not keep capacity.
        ctx.addTrace("GroupChlFlow");
        if (!token) {
          StringBuilder builder = new StringBuilder();
          builder.append("已经达到该系统 ");
          builder.append("[systemCode = ");
          builder.append(systemCode);
          builder.append("] ");
          builder.append("分组粒度");
          builder.append("   ");
          builder.append("[ 分组名  = ");

          builder.append(physicalGroup);
          builder.append("],");
          builder.append("消费者系统维度  [systemId_C =  ");
          builder.append(channel);
          builder.append("] ");
          builder.append("流量控制的最大值");
          builder.append(" [ max= ");
          builder.append(chlFlowctrlService.getTrategy().maxTokens());// 线程当前最大消费令牌
          builder.append("] ");
          builder.append("请求会被拒绝!");
          if (logger.isInfoEnabled()) {
            logger.info(builder.toString());
          }
          // 归还此次占用的 分组渠道的 调用区域
          ProviderContext.getContext().flowCtrlServicesReturnToken(chlFlowctrlService);
          throw new RemotingException(SDKErrorCode.SDK1556, SDKErrorCode.SDK1556.getMessage(),
              new FlowctrlException(builder.toString()));
        }

        // This second gate is based on the call's priority, so a call can hold a token and still
        // be refused.
        boolean passOrNot = chlFlowctrlService.passOrNot(py);

        if (!passOrNot) {
          String msg = channelExceptionMsg(uri, physicalGroup, channel);
          if (logger.isInfoEnabled()) {
            logger.info(msg);
          }
          // 归还此次占用的 分组渠道的 调用区域
          ProviderContext.getContext().flowCtrlServicesReturnToken(chlFlowctrlService);
          throw new RemotingException(SDKErrorCode.SDK1556, SDKErrorCode.SDK1556.getMessage(),
              new FlowctrlException(msg));
        }

        result = invoker.invoke(invocation, ctx);
        final ChannelFlowctrlService service = chlFlowctrlService;
        if (result instanceof AsyncResult) {
          // The context is captured on the calling thread, where the service was registered, so
          // the listener returns the token through that same context.
          final ProviderContext context = ProviderContext.getContext();
          AsyncResult asyncResult = (AsyncResult) result;
          asyncResult.addListener(new IFutureListener() {
            @Override
            public void operationCompleted(IFuture future) throws Exception {
              // 执行结束归还令牌
              context.flowCtrlServicesReturnToken(service);
            }
          });
        } else {
          // 调用结束之后归还令牌
          ProviderContext.getContext().flowCtrlServicesReturnToken(chlFlowctrlService);
        }
      } finally {
        // Runs on every path, rejections included, and logs the channel's current concurrency
        // status.
        StringBuilder builder = new StringBuilder();
        builder.append("系统码");
        builder.append(" [systemCode = ");
        builder.append(systemCode);
        builder.append("] ");
        builder.append("分组粒度渠道");
        builder.append("[ 分组名  = ");
        builder.append(physicalGroup);
        builder.append("],");
        builder.append("消费者系统维度  [systemId_C = ");
        builder.append(channel);
        builder.append("] ");
        builder.append("流量控制");

        // 打印当前并发状况
        chlFlowctrlService.concurrentStatus(builder.toString());
      }
    } else {
      result = invoker.invoke(invocation, ctx);
    }

    return result;
  }
}
