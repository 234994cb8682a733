/*
 * Wraps a per-request IContext so provider-side code can reach it in two ways: through a
 * thread-local binding, and through a static map keyed by request UUID. setContext registers a
 * wrapper under the context UUID and binds it to the current thread. replier later removes that
 * entry and fills the stored Result with an async reply value or Throwable. Result, exception and
 * flow-control services are stored as attachments on the wrapped IContext; trace params, inline
 * values, response attachments and the flow-control token list are held on the wrapper itself. The
 * thread binding and the map entry are released separately, by removeContext() and by
 * removeContext(uuid) or replier.
 */
package cn.com.drabevia.asdk.remoting;

import cn.com.drabevia.asdk.common.annotation.ProviderAsync;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.remoting.flowconctrol.AbstractFlowctrlService;
import cn.com.drabevia.asdk.remoting.flowconctrol.ChannelFlowctrlService;
import cn.com.drabevia.asdk.remoting.flowconctrol.GroupFlowctrlService;
import cn.com.drabevia.asdk.remoting.flowconctrol.ScenariosFlowctrlService;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Description:provider端口上下文
 */
public class ProviderContext implements Cloneable {
	
	private static final Logger logger = LoggerFactory.getLogger(ProviderContext.class);

	/** 线程内部变量 **/
	private static final ThreadLocal<ProviderContext> _local_ = new ThreadLocal<ProviderContext>() {

		@Override
		protected ProviderContext initialValue() {
			// No context is bound until setContext runs, so getContext() returns null on a fresh
			// thread.
			return null;
		}

	};

	
	/**
	 * Wrappers indexed by IContext UUID; entries stay until removeContext(uuid) or replier removes
	 * them, and replier fails for any UUID absent here.
	 */
	private static final ConcurrentHashMap<String, ProviderContext> concurrentProviderContext = new ConcurrentHashMap<String, ProviderContext>();

	/**
	 * Keys under which values are stored as attachments of the wrapped IContext rather than as
	 * fields of this wrapper.
	 */
	private static final String PROVICDER_RESULT = "provider_result";
	private static final String PROVICDER_PROVIDERASYNC = "provider_providerAsync";
	private static final String PROVICDER_ISEXCEPTION = "provider_isException";
	private static final String PROVICDER_EXCEPTION = "provider_exception";
	private static final String PROVICDER_GROUP_FLOWCTRL_SERVICE = "provider_GroupFlowctrlService";
	private static final String PROVICDER_CHANNEL_FLOWCTRL_SERVICE = "provider_ChannelFlowctrlService";
	private static final String PROVICDER_SCENARIOS_FLOWCTRL_SERVICE = "provider_ScenariosFlowctrlService";
	private IContext context;

	// 流量控制服务列表，请求结束后释放流量控制占用的资源
	private List<AbstractFlowctrlService> flowCtrlServices = new ArrayList<AbstractFlowctrlService>();

	// 链路追踪,参数类容
	private Map<String, String> traceParams = new HashMap<String, String>();
	
	private String protocol;
	
	/**
	 * Response attachments that replier copies onto the Result when not null.
	 */
	private Map<String, String> rspAttaches;

	
	private Map<String, Object> appDataBuf;
	
	// 扩展字段
	private MultiValueMap<String, String> inline = new LinkedMultiValueMap<String, String>(4);

	/**
	 * Instances come only from setContext, which keys them by the context UUID.
	 */
	private ProviderContext(IContext context){
		this.context = context;
	}
	/**
	 * Reads through to the IContext attachment, so any wrapper around the same IContext sees the
	 * same Result.
	 */
	public Result getResult() {
		return (Result)context.getAttach(PROVICDER_RESULT);
	}

	public void setResult(Result result) {
		context.setAttach(PROVICDER_RESULT, result);
	}
	
	public static ProviderContext getContext() {
		ProviderContext context = _local_.get();
		return context;
	}
	
	/**
	 * putIfAbsent keeps the first wrapper for a UUID: if one is already registered, the thread is
	 * bound to that existing instance and the new one is dropped, so the existing inline values,
	 * trace params and token list survive.
	 */
	public static void setContext(IContext context) {
		ProviderContext providerContext = new ProviderContext(context);
		ProviderContext oldContext = concurrentProviderContext.putIfAbsent(context.getUUID(), providerContext);
		if (oldContext == null) {
			_local_.set(providerContext);
		} else {
			_local_.set(oldContext);
		}
	}
	
	/**
	 * Clears only this thread's binding; the UUID map entry stays for a later replier call.
	 */
	public static void removeContext() {
		_local_.remove();
	}
	
	public String getUUID() {
		return context.getUUID();
	}
	
	public ProviderAsync getProviderAsync() {
		return (ProviderAsync)context.getAttach(PROVICDER_PROVIDERASYNC);
	}

	public void setProviderAsync(ProviderAsync providerAsync) {
		context.setAttach(PROVICDER_PROVIDERASYNC, providerAsync);
	}
	
	/**
	 * Boolean.TRUE.equals gives false when the flag was never set.
	 */
	public boolean isException() {
		return Boolean.TRUE.equals(context.getAttach(PROVICDER_ISEXCEPTION));
	}
	
	/**
	 * The flag and the Exception object go under different keys, so setting one does not change
	 * the other.
	 */
	public void setException(boolean isException) {
		context.setAttach(PROVICDER_ISEXCEPTION,isException);
	}
	
	public Invocation getInvocation() {
		return context.getInvocation();
	}

	public void setInvocation(Invocation invocation) {
		context.setInvocation(invocation);
	}
	
	public Exception getException() {
		return (Exception) context.getAttach(PROVICDER_EXCEPTION);
	}

	public void setException(Exception exceptionMessage) {
		context.setAttach(PROVICDER_EXCEPTION, exceptionMessage);
	}
	
	/**
	 * A blank UUID is ignored rather than passed to the map.
	 */
	public static void removeContext(String uuid) {
		if (StringUtils.isBlank(uuid)) {
			return;
		}
		concurrentProviderContext.remove(uuid);
	}
	
	/**
	 * Without an invocation a new empty mutable map is returned; otherwise an unmodifiable
	 * filtered copy.
	 */
	public Map<String, String> getAttachments() {
		if (getInvocation() == null) {
			return new HashMap<String, String>();
		}

		return filterInnerParms();
	}
	
	private Map<String, String> filterInnerParms() {
		Map<String, String> innerMap = new HashMap<String, String>();
		for (String keys : getInvocation().getAttachments().keySet()) {
			// Keys with a double-underscore prefix are dropped: for example "__x" is skipped while
			// "traceId" is copied.
			if (keys.startsWith("__"))
				continue;
			innerMap.put(keys, getInvocation().getAttachments().get(keys));
		}
		return Collections.unmodifiableMap(innerMap);
	}
	
	public long getStarting() {
		return context.getStartTime();
	}
	
	public void addFlowCtrlService(AbstractFlowctrlService abstractFlowctrlService) {
		flowCtrlServices.add(abstractFlowctrlService);
	}

	/**
	 * Calls returnToken(true) on each registered service except the one equal to excludeService,
	 * then clears the list, so a second call finds nothing to return.
	 */
	public void flowCtrlServicesReturnToken(AbstractFlowctrlService excludeService) {
		for (AbstractFlowctrlService abstractFlowctrlService : flowCtrlServices) {
			// 排除已经归还令牌的服务
			if (excludeService != null && excludeService.equals(abstractFlowctrlService)) {
				continue;
			}

			abstractFlowctrlService.returnToken(true);
		}
		flowCtrlServices.clear();
	}

	
	
	/**
	 * Completes an async request: the wrapper is removed from the map before use, so a second
	 * reply for the same UUID fails with a RuntimeException, as does a blank UUID.
	 */
	public static boolean replier(String uuid, Object value) {
		if (StringUtils.isBlank(uuid)) {
			if (logger.isErrorEnabled()) {
				logger.error("异步回送数据异常，传入的标识ID为空");
			}
			throw new RuntimeException("异步回送数据异常，传入的标识ID为空");
		}

		ProviderContext context = concurrentProviderContext.remove(uuid);
		if (context == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("回送消息关联ID包含:" + concurrentProviderContext.keySet().toString());
			}
			if (logger.isErrorEnabled()) {
				logger.error("异步回送数据异常，回送的上下文未找到,可能超时清理上下文，请查看相关日志，会送关联ID为:" + uuid);
			}
			throw new RuntimeException("异步回送数据异常，回送的上下文未找到,回送数据ID为:" + uuid);
		}

		// Binds the found wrapper to the replying thread so getContext() there returns it.
		_local_.set(context);

		Result result = context.getResult();
		Map<String, String> rspAttachs = context.rspAttaches;
		if (rspAttachs != null) {
			result.setAttachments(rspAttachs);
		}
		
		// getInline() hands over a copy taken under the lock, so later addInline calls do not
		// change the reply.
		result.setInlines(context.getInline());

		// A Throwable value marks the Result as FAILURE with that exception; any other value, null
		// included, becomes the result value.
		if (value instanceof Throwable) {
			result.setException((Throwable) value);
			result.setEventType(ResultEventType.FAILURE);
		} else {
			result.setValue(value);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("客户端回送信息成功，回送内容为:" + result);
		}
		return true;
	}
	
	

	/**
	 * Looks up without removing, unlike replier.
	 */
	public static ProviderContext getContext(String uuid) {
		return concurrentProviderContext.get(uuid);
	}

	public void setGroupFlowctrlService(GroupFlowctrlService groupFlowctrlService) {
		context.setAttach(PROVICDER_GROUP_FLOWCTRL_SERVICE, groupFlowctrlService);
		
	}

	public void setChannelFlowctrlService(ChannelFlowctrlService channelFlowctrlService) {
		context.setAttach(PROVICDER_CHANNEL_FLOWCTRL_SERVICE, channelFlowctrlService);
	}

	public void setScenariosFlowctrlService(ScenariosFlowctrlService scs) {
		context.setAttach(PROVICDER_SCENARIOS_FLOWCTRL_SERVICE, scs);
	}

	public GroupFlowctrlService getGroupFlowctrlService() {
		return (GroupFlowctrlService)context.getAttach(PROVICDER_GROUP_FLOWCTRL_SERVICE);
	}

	public ChannelFlowctrlService getChannelFlowctrlService() {
		return (ChannelFlowctrlService) context.getAttach(PROVICDER_CHANNEL_FLOWCTRL_SERVICE);
	}

	public ScenariosFlowctrlService getScs() {
		return (ScenariosFlowctrlService) context.getAttach(PROVICDER_SCENARIOS_FLOWCTRL_SERVICE);
	}
	
	/**
	 * @return the traceParams
	 */
	public Map<String, String> getTraceParams() {
		return traceParams;
	}
	
	public void addTraceParams(String key,String value) {
		traceParams.put(key, value);
	}
	
	/**
	 * @return the protocol
	 */
	public String getProtocol() {
		return protocol;
	}

	/**
	 * @param protocol the protocol to set
	 */
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	
	public Map<String, String> getRspAttaches() {
		return rspAttaches;
	}

	public void setRspAttaches(Map<String, String> rspAttaches) {
		this.rspAttaches = rspAttaches;
	}
	
	public Map<String, Object> getAppDataBuf() {
		return appDataBuf;
	}
	
	public Object getAppDataBuf(String key) {
		return appDataBuf != null ? appDataBuf.get(key) : null;
	}

	public void setAppDataBuf(Map<String, Object> appDataBuf) {
		this.appDataBuf = appDataBuf;
	}
	
	public IContext getProviderContext() {
		return this.context;
	}
	
	/**
	 * Returns a copy made while holding the lock on inline.
	 */
	public MultiValueMap<String, String> getInline() {
		synchronized (inline) {
			return new LinkedMultiValueMap<String, String>(inline);
		}
	}
	
	public void addInline(String key, String value) {
		synchronized (inline) {
			inline.add(key, value);
		}

	}

	public void setInline(String key, String value) {
		synchronized (inline) {
			inline.set(key, value);
		}

	}

	/**
	 * Unlike getInline(), this returns the stored list itself, not a copy.
	 */
	public List<String> getInline(String key) {
		synchronized (inline) {
			return inline.get(key);
		}
	}
	
	/**
	 * Clears before adding, so the map ends up holding only the given entries.
	 */
	public void setInlines(MultiValueMap<String, String> inlines) {
		synchronized (inline) {
			inline.clear();
			inline.addAll(inlines);
		}

	}
	
	/**
	 * Copies protocol and takes fresh copies of response attachments and trace params; a null
	 * source traceParams keeps this wrapper's own map. The IContext, inline values, app data and
	 * token list are not copied.
	 */
	public void clone(ProviderContext context) {
		this.protocol = context.protocol;
		this.rspAttaches = context.rspAttaches == null ? null : new HashMap<String, String>(context.rspAttaches);
		this.traceParams = context.traceParams == null ? this.traceParams : new HashMap<String, String>(context.traceParams);
	}

}
