/*
 * Client side of remote calls over the ATG bus, built on ConsumerDelegate with an AtgInvoker and
 * an inner AbusBalanceInvoker. Registry URIs are turned by transfer into AbusRibbonServer
 * instances, each wrapping a PhysicalDevice that is also added to the helper's device table. When
 * the balancer hands over one of these servers, AbusBalanceInvoker writes its device into the
 * AtgContext and calls AtgInvoker, which addresses the bus message to that device. The overridden
 * hooks set the source device, create the client span and rewrite the trace attachments, and
 * remove takes a device off the bus.
 */
package cn.com.drabevia.asdk.remoting.atg.invoker;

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
import cn.com.drabevia.asdk.remoting.atg.AbusHelper;
import cn.com.drabevia.asdk.remoting.atg.AtgContext;
import cn.com.drabevia.asdk.remoting.atg.AtgProtocol;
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
 * The third type argument makes the parent's load balancing work with AbusRibbonServer, so every
 * chosen instance carries a bus device.
 */
public class AtgConsumerDelegete<T>
		extends ConsumerDelegate<T, AtgContext, AtgConsumerDelegete.AbusRibbonServer> {

	private AbusHelper helper;
	/**
	 * Once set, later destroy calls return early, so super.destroy runs once per instance.
	 */
	private volatile boolean destroyed = false;

	public AtgConsumerDelegete(AtgProtocol protocol, AbusHelper helper, Class<T> type, URI uri, IDataManager manager,
			DiscoveryClient discovery) {
		// The invoker and balance invoker are built inline because nothing can touch this before
		// super returns; helper is stored only afterwards.
		super(new AtgInvoker<T>(protocol, helper, type, uri, manager, discovery), new AbusBalanceInvoker<T>(), manager,
				discovery);
		this.helper = helper;
	}

	@Override
	protected void prepare(Invocation invocation, AtgContext ctx) throws RemotingException {
		ctx.setSourceDevice(helper.getDevice());
	}

	@Override
	protected Span initSpanParameters(Invocation invocation, AtgContext ctx) {
		String spanName = invocation.getScenario();
		// An upstream trace in the incoming attachments is made current only when one is found, so
		// the new span below joins that trace instead of starting alone.
		Span parent = new ABusSpanExtractor().joinTrace(new CommonSpanTextMap(invocation.getAttachments()));
		if (parent != null) {
			tracer().setCurrentSpan(parent);
		}
		Span newSpan = tracer().createSpan(spanName, ConsumerContext.getContext().getTraceId(),
				ConsumerContext.getContext().getSpnId());
		// The old span headers are stripped and replaced with the new span's, so the outgoing
		// attachments describe this client span rather than the joined parent.
		SleuthInvoker.removeSpanParams(invocation, invocation.getAttachments(), false);
		ABusSpanInjector spanInjector = new ABusSpanInjector();
		Map<String, String> params = new HashMap<String, String>();
		spanInjector.inject(newSpan, new CommonSpanTextMap(params));
		invocation.addAttachments(params);
		this.addTags(invocation);
		// "cs" marks client send, logged after the tags so the event lands on a fully tagged span.
		newSpan.logEvent("cs");
		return newSpan;
	}

	private void addTags(Invocation invocation) {
		AbusTraceKeysInjector abusTraceKeysInjector = new AbusTraceKeysInjector(tracer(), tracer().getTraceKeys());
		// The URL is built from the "atg" scheme, the target URI's host and port, and the
		// scenario; the attachments are passed along for tagging.
		abusTraceKeysInjector.addTags(SleuthInvoker.getUrl("atg", getURI().getHost(), getURI().getPort(),
						invocation.getScenario()), getURI().getHost(), invocation.getScenario(),
				invocation.getAttachments());
	}
	
	/**
	 * Missing logic or physical device names fall back to names derived from service and version.
	 * The provider URI is stored under "provider" because AbusRibbonServer reads it back from
	 * there.
	 */
	private static PhysicalDevice toDevice(URI uri) {
		String logicName = uri.getParameter(Constants.PROTOCOL_LOGIC_DEVICE_KEY);
		String deviceName = uri.getParameter(Constants.PROTOCOL_PHY_DEVICE_KEY);
		if (logicName == null) {
			logicName = AbusHelper.generateDefaultLogicName(uri.getService(), uri.getVersion());
		}
		PhysicalDevice des = DeviceFactory.getPhysicalDevice();
		des.setAttachement("provider", uri);
		des.setLogicName(logicName);
		des.setPhysicsName(deviceName == null?AbusHelper.generateDefaultDeviceName(uri.getService(), uri.getVersion()):deviceName);
		des.setIp(uri.getHost());
		des.setPort(uri.getPort());
		des.putPrams(Constants.COMMON_SERVICETOKEN_KEY.name(),
				uri.getParameter(Constants.COMMON_SERVICETOKEN_KEY));
		StringBuilder builder = new StringBuilder();
		builder.append("系统码 : ");
		builder.append(uri.getSystemCode());
		builder.append(", IP地址 : "+uri.getHost());
		builder.append(", 端口 : "+uri.getPort());
		// The "consumer" parameter holds a readable summary of system code, host and port.
		des.putPrams("consumer",builder.toString());
		return des;
	}

	@Override
	public boolean isAvailable() {
		// Availability depends only on whether the shared bus has finished initialising, not on
		// any particular provider.
		return helper.getAgreeBus().isInitialized();
	}

	@Override
	public void destroy() {
		if(destroyed)
			return;
		destroyed = true;
		super.destroy();
	}
	
	protected AtgContext createContext(Invocation invocation){
		// Each invocation gets a new context over an empty map, so no state carries over between
		// calls.
		AtgContext context = new AtgContext(new HashMap<>());
		return context;
	}

	@Override
	public Protocol<AtgContext> protocol() {
		return invoker.protocol();
	}

	public Object getTarget() {
		return invoker.getTarget();
	}
	
	/**
	 * Two servers compare equal when their devices are equal; the hash uses only the device's
	 * identify value.
	 */
	static class AbusRibbonServer extends RibbonServerInstance {
		private Device device; 
		public AbusRibbonServer(String serviceId, PhysicalDevice device) {
			// The super call needs the "provider" URI attachment that toDevice sets, so the device
			// passed in must carry it.
			super(serviceId,(URI)device.getAttachement("provider"));
			this.device = device;
		}
		
		public Device  getDevice(){
			return device;
		}
		
		@Override
		public boolean equals(Object obj) {
			if(obj instanceof AbusRibbonServer){
				return ((AbusRibbonServer) obj).getDevice().equals(this.device);
			}
			return super.equals(obj);
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// A null identify gives 31*1+0 = 31; otherwise the result is 31 plus the identify's
			// hash.
			result = prime * result + ((device.getIdentify() == null) ? 0 : device.getIdentify().hashCode());
			return result;
		}

	}

	@SuppressWarnings("unchecked")
	@Override
	public <V extends ServerInstance> V transfer(String serviceid, URI instance, Class<V> server) {
		// Only RibbonServerInstance is supported; any other requested class yields null and no
		// device is registered.
		if(server != RibbonServerInstance.class )
			return null;
		PhysicalDevice device = toDevice(instance);
		// The device goes into the helper's table before it is wrapped, so it is known to the bus
		// by the time the balancer can pick it.
		helper.getDeviceTable().addDevice(device);
		return (V) new AbusRibbonServer(serviceid, device);
	}
	
	@Override
	public URI transfer(String serviceid, ServerInstance instance) {
		return instance.uri();
	}

	private static class AbusBalanceInvoker<T> implements BalanceInvoker<T, AbusRibbonServer> {
		private static final Logger logger = LoggerFactory.getLogger(AbusBalanceInvoker.class);
		
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public Result invoke(Invoker<T, ? extends IContext> invoker, AbusRibbonServer instance,
				Invocation invocation,IContext ctx) throws RemotingException {
			// The device set here is the one AtgInvoker reads through ctx.getDevice() as the
			// message destination.
			AtgContext context = (AtgContext)ctx;
			context.setDevice(instance.getDevice());
            if(logger.isDebugEnabled()){
            	logger.debug("本次调用地址:"+instance.getDevice());
            }
			// The raw cast lets the AtgContext pass through the wildcard-typed invoker.
			return ((Invoker) invoker).invoke(invocation, context);
		}
	}

	@Override
	public void remove(ServerInstance instance) {
		// The cast assumes the instance came from transfer; any other ServerInstance type throws
		// ClassCastException.
		AbusRibbonServer server = (AbusRibbonServer) instance;
		// Only the bus's target device is removed here; the device-table entry added in transfer
		// is not touched.
		helper.getAgreeBus().removeTargetDevice(server.getDevice());
		if(logger.isInfoEnabled()){
			logger.info("Abus设备移除："+server.getDevice());
		}
	}

}
