/*
 * Connects a consumer proxy to the Abus message bus. Discovered provider URIs become physical
 * devices. Each device is registered in the helper's device table and wrapped as a Ribbon server
 * whose identity rests on that device. The balance invoker writes the chosen server's device into
 * the AbusContext and then hands off to AbusInvoker, which performs the bus send. On the outgoing
 * path, tracing headers in the invocation attachments are replaced with those of a new client
 * span.
 */
package cn.com.drabevia.asdk.remoting.abus.invoker;

import cn.com.drabevia.abus.core.device.Device;
import cn.com.drabevia.abus.core.device.DeviceFactory;
import cn.com.drabevia.abus.core.device.PhysicalDevice;
import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.registry.DiscoveryClient;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.Protocol;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.remoting.loadbalance.BalanceInvoker;
import cn.com.drabevia.asdk.core.remoting.loadbalance.ServerInstance;
import cn.com.drabevia.asdk.core.sleuth.Span;
import cn.com.drabevia.asdk.remoting.ConsumerContext;
import cn.com.drabevia.asdk.remoting.abus.AbusContext;
import cn.com.drabevia.asdk.remoting.abus.AbusHelper;
import cn.com.drabevia.asdk.remoting.abus.AbusProtocol;
import cn.com.drabevia.asdk.remoting.loadbalance.ribbon.RibbonServerInstance;
import cn.com.drabevia.asdk.remoting.protocol.invoker.SleuthInvoker;
import cn.com.drabevia.asdk.remoting.protocol.invoker.consumer.ConsumerDelegate;
import cn.com.drabevia.asdk.sleuth.CommonSpanTextMap;
import cn.com.drabevia.asdk.sleuth.abus.ABusSpanExtractor;
import cn.com.drabevia.asdk.sleuth.abus.ABusSpanInjector;
import cn.com.drabevia.asdk.sleuth.abus.AbusTraceKeysInjector;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * The type arguments fix the per-call context to AbusContext and the load-balanced server type to
 * AbusRibbonServer, so the balance invoker and the transfer methods can cast to them.
 */
public class AbusConsumerDelegete<T> extends ConsumerDelegate<T , AbusContext , AbusConsumerDelegete.AbusRibbonServer>{
	private AbusHelper helper;
	/**
	 * Volatile so that a destroy on one thread is seen by later destroy calls on other threads.
	 */
	private volatile boolean destroyed = false;

	public AbusConsumerDelegete( AbusProtocol protocol,
								 AbusHelper helper, 
								 Class<T> type,
								 URI uri,
								 IDataManager manager, 
								 DiscoveryClient discovery) {
		// AbusInvoker does the actual send. AbusBalanceInvoker only binds the selected server's
		// device into the context before delegating to it.
		super(new AbusInvoker<T>(protocol, helper, type, uri, manager, discovery),
				new AbusBalanceInvoker<T>(), 
				manager, 
				discovery);
		this.helper = helper;
	}
	

	@Override
	protected void prepare(Invocation invocation, AbusContext ctx) throws RemotingException {
		// Records the local bus device as the source on the per-call context.
		ctx.setSourceDevice(helper.getDevice());
	}
	
	/**
	 * Joins any parent span carried in the attachments and makes it current. It then opens a span
	 * named after the scenario, using the trace and span ids held by ConsumerContext. The old span
	 * headers are replaced with the new span's headers, tags are added, and the client-send event
	 * is logged. The returned span is the caller's to finish.
	 */
	protected Span initSpanParameters(Invocation invocation, AbusContext ctx) {
		String spanName = invocation.getScenario();
		Span newSpan;
		// Yields null when the attachments carry no span headers, and in that case the current
		// span is left unchanged.
		Span parent = new ABusSpanExtractor().joinTrace(new CommonSpanTextMap(invocation.getAttachments()));	
		if (parent != null) {
			tracer().setCurrentSpan(parent);
		}
		newSpan = tracer().createSpan(spanName, ConsumerContext.getContext().getTraceId(), ConsumerContext.getContext().getSpnId());
		
		// Existing span keys are stripped first, so that the headers injected below for the new
		// span are the ones sent downstream.
		SleuthInvoker.removeSpanParams(invocation, invocation.getAttachments(),false);
		
		ABusSpanInjector spanInjector = new ABusSpanInjector();
		
		Map<String,String> params = new HashMap<String,String>();
		spanInjector.inject(newSpan, new CommonSpanTextMap(params));
		
		// The injected span headers are merged into the invocation, so they travel with the
		// message body.
		invocation.addAttachments(params);
		
		addTags(invocation);
		// "cs" marks the client-send moment of the new span.
		newSpan.logEvent("cs");
		return newSpan;
	}
	
	private void addTags(Invocation invocation) {
		AbusTraceKeysInjector abusTraceKeysInjector = new AbusTraceKeysInjector(tracer(), tracer().getTraceKeys());
		// The URL tag is built from the "abus" scheme, this delegate's URI host and port, and the
		// scenario.
		abusTraceKeysInjector.addTags(SleuthInvoker.getUrl("abus",getURI().getHost(),getURI().getPort(),invocation.getScenario()),
				getURI().getHost(),
				invocation.getScenario(), 
				invocation.getAttachments());
	}

	/**
	 * Maps a provider URI to a bus device. The logic name and physical name come from URI
	 * parameters, or are generated from service and version when absent. Host, port and service
	 * token are copied over. The URI itself is attached under "provider", and a readable label of
	 * system code, host and port is stored under "consumer".
	 */
	private static PhysicalDevice toDevice(URI uri) {
		String logicName = uri.getParameter(Constants.PROTOCOL_LOGIC_DEVICE_KEY);
		String deviceName = uri.getParameter(Constants.PROTOCOL_PHY_DEVICE_KEY);
		if (logicName == null) {
			logicName = AbusHelper.generateDefaultLogicName(uri.getService(), uri.getVersion());
		}
		PhysicalDevice des = DeviceFactory.getPhysicalDevice();

		// AbusRibbonServer reads this "provider" attachment back to get its URI, so the two keys
		// must match.
		des.setAttachement("provider", uri);
		des.setLogicName(logicName);
		des.setPhysicsName(deviceName == null ? AbusHelper.generateDefaultDeviceName(uri.getService(), uri.getVersion()) : deviceName);
		des.setIp(uri.getHost());
		des.setPort(uri.getPort());
		//添加serviceToken
		des.putPrams(Constants.COMMON_SERVICETOKEN_KEY.name(), uri.getParameter(Constants.COMMON_SERVICETOKEN_KEY));
		StringBuilder builder = new StringBuilder();
		builder.append("系统码 : ");
		builder.append(uri.getSystemCode());
		builder.append(", IP地址 : "+uri.getHost());
		builder.append(", 端口 : "+uri.getPort());
		des.putPrams("consumer", builder.toString());
		return des;
	}

	@Override
	public boolean isAvailable() {
		// Reports available only while the helper's bus says it is initialized.
		return helper.getAgreeBus().isInitialized();
	}

	@Override
	public void destroy() {
		// Once the flag is set, later calls return without running the parent teardown again.
		if (destroyed) {
			return;
		}
		destroyed = true;
		super.destroy();
	}

	@Override
	protected AbusContext createContext(Invocation invocation) {
		// Each invocation gets a fresh context backed by its own empty map, so no per-call state
		// leaks between calls.
		AbusContext context = new AbusContext(new HashMap<>());
		return context;
	}

	@Override
	public Protocol<AbusContext> protocol() {
		return invoker.protocol();
	}

	@Override
	public Object getTarget() {
		return invoker.getTarget();
	}
	
	/**
	 * Ribbon server backed by a bus device. Equality delegates to the devices, and the hash is
	 * derived from the device's identify value.
	 */
	static class AbusRibbonServer extends RibbonServerInstance {
		private Device device;
		public AbusRibbonServer(String serviceId,PhysicalDevice device) {
			// The URI passed to the parent is the one toDevice attached under "provider".
			super( serviceId,(URI)device.getAttachement("provider"));
			this.device = device;
		}
		
		public Device getDevice() {
			return device;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof AbusRibbonServer) {
				return ((AbusRibbonServer)obj).getDevice().equals(device);
			}
			// For objects that are not AbusRibbonServer, the parent's equality decides.
			return super.equals(obj);
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// With a null identify the result is 31 * 1 + 0 = 31. Otherwise it is 31 plus the
			// identify's hash.
			result = prime * result + ((device.getIdentify() == null) ? 0 : device.getIdentify().hashCode());
			return result;
		}
		
	}

	@Override
	public <V extends ServerInstance> V transfer(String serviceid, URI instance, Class<V> server) {
		// Only the Ribbon server type is supported. Any other requested class yields null.
		if (server != RibbonServerInstance.class) {
			return null;
		}
		PhysicalDevice device = toDevice(instance);
		// Every conversion adds the device to the helper's device table before wrapping it.
		helper.getDeviceTable().addDevice(device);
		// The unchecked cast holds because server is exactly RibbonServerInstance, which
		// AbusRibbonServer extends.
		return (V) new AbusRibbonServer(serviceid, device);
	}

	@Override
	public URI transfer(String serviceid, ServerInstance instance) {
		// The reverse mapping returns the URI stored in the instance when it was built.
		return instance.uri();
	}
	
	/**
	 * Balance step: stores the chosen server's device as the context destination, then calls the
	 * wrapped invoker with that context.
	 */
	private static class AbusBalanceInvoker<T> implements BalanceInvoker<T, AbusRibbonServer> {

		private static final Logger logger = LoggerFactory.getLogger(AbusBalanceInvoker.class);

		@Override
		public Result invoke(Invoker<T, ? extends IContext> invoker, AbusRibbonServer instance,Invocation invocation, IContext ctx) throws RemotingException {
			// Assumes the context was produced by createContext; any other IContext type throws
			// ClassCastException.
			AbusContext context = (AbusContext)ctx;
			context.setDevice(instance.getDevice());
			if (logger.isDebugEnabled()) {
				logger.debug("本次调用地址:"+instance.getDevice());
			}
			// A raw cast is needed because the invoker's context type is a wildcard that cannot
			// accept AbusContext directly.
			return ((Invoker)invoker).invoke(invocation, context);
		}
	}

	@Override
	public void remove(ServerInstance instance) {
		// Assumes the instance came from transfer, so it is an AbusRibbonServer.
		AbusRibbonServer server = (AbusRibbonServer) instance;
		// Stops the bus from targeting this server's device.
		helper.getAgreeBus().removeTargetDevice(server.getDevice());
		if (logger.isInfoEnabled()) {
			logger.info("Abus设备移除："+ server.getDevice());
		}
	}
}
