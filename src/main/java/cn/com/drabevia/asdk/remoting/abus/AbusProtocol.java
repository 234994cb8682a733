/*
 * Implements the "abus" protocol on top of DefaultProtocol. Export and refer each create an
 * AbusHelper for the URI and write its logic and physical device names into the URI. They then
 * wrap a provider or consumer delegate in filter and plugin chains and register an
 * AbusMessageListener on the helper's bus. The helper is cached under a key that ends in provider
 * or consumer, and unexport, unrefer and destroy close the cached helpers. A static block adds bus
 * exception types to shared retry and alive-check collections.
 */
package cn.com.drabevia.asdk.remoting.abus;

import cn.com.drabevia.abus.core.BusException;
import cn.com.drabevia.abus.core.transport.TransportException;
import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;
import cn.com.drabevia.asdk.core.registry.health.HealthIndicator;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.InvokerChainFactory;
import cn.com.drabevia.asdk.remoting.abus.invoker.AbusConsumerDelegete;
import cn.com.drabevia.asdk.remoting.abus.invoker.AbusProviderDelegate;
import cn.com.drabevia.asdk.remoting.loadbalance.InstanceAliveChecker;
import cn.com.drabevia.asdk.remoting.protocol.DefaultProtocol;
import cn.com.drabevia.asdk.remoting.protocol.invoker.consumer.FlowAllocationInvoker;
import cn.com.drabevia.asdk.remoting.protocol.invoker.loadbalancer.RetryableException;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.channels.ClosedChannelException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 基于abus协议的实现。
 */
public class AbusProtocol extends DefaultProtocol<AbusContext>{

    private static final Logger logger = LoggerFactory.getLogger(AbusProtocol.class);
    public static int DEFAULT_PORT = 9527;
    public static final String DEFAULT_NAME = "abus";

    /* 缓存所有的服务端或者客户端的abus总线信息。 */
    private ConcurrentMap<String, AbusHelper> cacheHelper = new ConcurrentHashMap<String, AbusHelper>();

    static {
    	//重试机制
    	RetryableException.NEXT.add(BusException.class);
    	// Runs once at class load: BusException and TransportException go into
    	// RetryableException.NEXT and InstanceAliveChecker.catchable, and ClosedChannelException
    	// into exhausted. These are static collections, so the change affects all their users.
    	RetryableException.NEXT.add(TransportException.class);
    	//探活
    	InstanceAliveChecker.catchable.add(TransportException.class);
    	InstanceAliveChecker.catchable.add(BusException.class);
    	InstanceAliveChecker.exhausted.add(ClosedChannelException.class);
    }

    @Override
    public String getName() {
        return DEFAULT_NAME;
    }

    @Override
    public int getDefaultPort() {
        return DEFAULT_PORT;
    }

    @Override
    protected <T> Invoker<T, AbusContext> doExport(String key, URI uri, Invoker<T, AbusContext> invoker) {
    	
    	// Helper init and initParameter run before the try, so their failures propagate without
    	// the close in the catch.
    	AbusHelper helper = new AbusHelper();
		helper.init(uri, this);
		//将虚拟和真实设备放入URI中。
		this.initParameter(uri,helper);
		
    	try {
    		
    		AbusProviderDelegate<T> abusProviderDelegete = new AbusProviderDelegate<T>(this, invoker, dataManager, null);
    		
    		// The delegate is innermost, filters wrap it and plugins wrap those; the listener gets
    		// the plugin chain, so inbound calls pass every layer.
    		Invoker<T, AbusContext> filterInvoker = InvokerChainFactory.buildInvokerFilterChain(abusProviderDelegete,dataManager);
    		Invoker<T, AbusContext> pluginInvoker = InvokerChainFactory.buildInvokerPluginChain(filterInvoker);
    		//注册消息监听类
    		helper.register(new AbusMessageListener(pluginInvoker,helper.getAgreeBus()));
    		//保存AbusHelper
    		this.cacheHelper.put(this.key(key, true),helper);
    		
    		// The delegate is initialised only after the listener is registered and the helper
    		// cached, so a failure from here on is cleaned up by the catch.
    		abusProviderDelegete.init();
    		
    		// One health indicator serves both the service registration and the delegate.
    		HealthIndicator healthIndicator = this.toHealthIndicator(uri,pluginInvoker);
    		abusProviderDelegete.setDiscovery(this.registerService(uri, pluginInvoker,healthIndicator));
    		abusProviderDelegete.setHealthIndicator(healthIndicator);
    		
    		return pluginInvoker;
    		
		} catch (Exception e) {
			// The two-argument remove drops the entry only while it still maps to this helper, so
			// another helper cached under the same key is kept.
			this.cacheHelper.remove(this.key(key, true), helper);
			try {
				helper.close();
			} catch (IOException e1) {
				// 忽略异常信息
				logger.error("\u5173\u95edAbus\u8d44\u6e90\u65f6\u53d1\u751f\u5f02\u5e38",e1);
			}
			throw new RuntimeException(e);
		}
    	
    }
    
    private void initParameter(URI uri,AbusHelper helper){
    	// Both names come from the helper's device and are stored under protocol constants for
    	// later readers of the URI.
    	uri.setParameter(Constants.PROTOCOL_LOGIC_DEVICE_KEY,helper.getDevice().getLogicName());
    	uri.setParameter(Constants.PROTOCOL_PHY_DEVICE_KEY,helper.getDevice().getPhysicsName());
    }

	@Override
	protected void doUnExport(final String key) {
		
		// A key with no cached helper is a no-op.
		AbusHelper helper = this.cacheHelper.remove(this.key(key, true));
		if(helper !=null){
			try {
				helper.close();
			} catch (IOException e) {
				// 忽略异常信息
				logger.error("\u5173\u95edAbus\u8d44\u6e90\u65f6\u53d1\u751f\u5f02\u5e38",e);
			}
		}
		
	}

	@Override
	protected <T> Invoker<T, AbusContext> doRefer(String key, Class<T> type,
			URI uri) throws Exception {
		
	   AbusHelper helper = new AbusHelper();
	   helper.init(uri, this);
	   //将虚拟和真实设备放入URI中。
	   this.initParameter(uri,helper);
	   
	   try {
		   // The consumer registers its service with no invoker and no health indicator.
		   AbusConsumerDelegete<T> abusConsumerDelegete = new AbusConsumerDelegete<T>(this, helper,type, uri,dataManager,registerService(uri,null,null));
		   
		   abusConsumerDelegete.init();
		   
		   Invoker<T, AbusContext> filterInvoker = InvokerChainFactory.buildInvokerFilterChain(abusConsumerDelegete,dataManager);
		   Invoker<T, AbusContext> piluginInvoker = InvokerChainFactory.buildInvokerPluginChain(filterInvoker);
		   
		   // FlowAllocationInvoker is the outermost layer; it is both returned and given to the
		   // listener.
		   FlowAllocationInvoker<T,AbusContext> grayScaleInvoker = new FlowAllocationInvoker<T, AbusContext>(piluginInvoker);
	   	   //注册消息监听类
		   helper.register(new AbusMessageListener(grayScaleInvoker,helper.getAgreeBus()));
		   //保存AbusHelper
		   this.cacheHelper.put(this.key(key, false),helper);

		   return grayScaleInvoker;
		} catch (Exception e) {
			try {
				helper.close();
			} catch (IOException e1) {
				// 忽略异常信息
				logger.error("\u5173\u95edAbus\u8d44\u6e90\u65f6\u53d1\u751f\u5f02\u5e38",e1);
			}
			throw new RuntimeException(e);
		}
	   
	}

	@Override
	protected void doUnRefer(String key, URI uri, Invoker<?,?> invoker)
			throws RuntimeException {
		
		AbusHelper helper = this.cacheHelper.remove(this.key(key, false));
		if(helper !=null){
			try {
				helper.close();
			} catch (IOException e) {
				// 忽略异常信息
				logger.error("\u5173\u95edAbus\u8d44\u6e90\u65f6\u53d1\u751f\u5f02\u5e38",e);
			}
		}
		
	}
	
	private String key(String key,boolean provider){
		// For key "svc", a provider is cached as "abus-svc-provider" and a consumer as
		// "abus-svc-consumer", so one key can be exported and referred at the same time.
		return "abus-" + key + "-" + (provider? "provider" : "consumer");
	}

	@Override
	public AbusContext buildContext(Invoker<?, IContext> invoker,Invocation invocation, Method method, Object[] args) {
		// The context starts from the invocation's attachments; the async flag comes from this
		// protocol's URI, not from the invocation.
		AbusContext ctx = new AbusContext(invocation.getAttachments());
		ctx.setAsync(this.getUri().isAsync());
		ctx.setService(invocation.getService());
		ctx.setVersion(invocation.getVersion());
		ctx.setScenario(invocation.getScenario());
		ctx.setScenarioVersion(invocation.getScenarioVersion());
		return ctx;
	}

	@Override
	protected void destroyInternal() throws LifecycleException {
		// The superclass is destroyed first, then every cached helper is closed; the map itself is
		// not cleared.
		super.destroyInternal();
		for(AbusHelper helper : this.cacheHelper.values()){
			try {
				helper.close();
			} catch (IOException e) {
				// 忽略异常信息
				logger.error("\u5173\u95edAbus\u8d44\u6e90\u65f6\u53d1\u751f\u5f02\u5e38",e);
			}
		}
	}
}
