/*
 * Request context that holds two separate stores: the string attachment map given at construction,
 * read only through get and getAttachment, and an internal parameter map behind setAttach and
 * getAttach. Every named accessor (service, version, scenario, remote address, instance,
 * invocation, UUID, flags, meta, physical group) reads and writes the parameter map under a fixed
 * reserved key and never touches the attachment. Trace entries are timestamped and appended to a
 * list that getTraces returns directly.
 */
package cn.com.drabevia.asdk.remoting.protocol.invoker;

import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.InvokeMeta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractContext implements IContext {

	/**
	 * Reserved keys in the parameter map; calling setAttach with one of these names overwrites the
	 * matching named property.
	 */
	private static final String INVOCATION = "__invocation__";
	private static final String UUID = "__uuid__";
	private static final String ASYNC = "__async__";
	private static final String COMPATIBLE = "__compatible__";
	private static final String META = "__meta__";
	private static final String SERVICE = "__service__";
	private static final String VERSION = "__version__";
	private static final String SCENARIO = "__scenario__";
	private static final String SCENARIO_VERSION = "__scenario_version__";
	private static final String REMOTE_IP = "__remote_ip__";
	private static final String REMOTE_PORT = "__remote_port__";
	private static final String STRICT_INSTANCE = "__strict_instance__";
	private static final String PHYSICAL_GROUP = "__physical_group__";
	/**
	 * May be null, in which case get returns null for every key.
	 */
	private Map<String, String> attachment;
	private Map<String, Object> parameters = new HashMap<String, Object>();

	/**
	 * Returned as-is by getTraces, so callers see, and can change, the live list.
	 */
	private final List<TraceItem> traceItems = new ArrayList<TraceItem>();

	public AbstractContext(Map<String, String> attachment) {
		super();
		this.attachment = attachment;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T get(String key) {
		if (attachment != null)
			return (T) attachment.get(key);
		return null;
	}

	/**
	 * @return the remoteIp
	 */
	@Override
	public String getRemoteIp() {
		return (String) getAttach(REMOTE_IP);
	}

	/**
	 * @param remoteIp
	 *            the remoteIp to set
	 */
	public void setRemoteIp(String remoteIp) {
		setAttach(REMOTE_IP, remoteIp);
	}

	/**
	 * @return the remotePort
	 */
	@Override
	public String getRemotePort() {
		return (String) getAttach(REMOTE_PORT);
	}

	/**
	 * @param remotePort
	 *            the remotePort to set
	 */
	public void setRemotePort(String remotePort) {
		setAttach(REMOTE_PORT, remotePort);
	}

	@Override
	public void setInstanceId(String instanceId) {
		setAttach(STRICT_INSTANCE, instanceId);
	}

	@Override
	public String getInstanceId() {
		return (String) getAttach(STRICT_INSTANCE);
	}

	@Override
	public String getService() {
		return (String) getAttach(SERVICE);
	}

	public void setService(String service) {
		setAttach(SERVICE, service);
	}

	@Override
	public String getScenario() {
		return (String) getAttach(SCENARIO);
	}

	public void setScenario(String scenario) {
		setAttach(SCENARIO, scenario);
	}

	@Override
	public String getVersion() {
		return (String) getAttach(VERSION);
	}

	public void setVersion(String version) {
		setAttach(VERSION, version);
	}

	@Override
	public String getScenarioVersion() {
		return (String) getAttach(SCENARIO_VERSION);
	}

	public void setScenarioVersion(String ScenarioVersion) {
		setAttach(SCENARIO_VERSION, ScenarioVersion);
	}

	@Override
	public void setAttach(String key, Object value) {
		parameters.put(key, value);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getAttach(String key) {
		// Unchecked cast with the type chosen by the caller, so a mismatch shows up as
		// ClassCastException where the result is used.
		return (T) parameters.get(key);
	}

	public Map<String, String> getAttachment() {
		return attachment;
	}

	@Override
	public void setInvocation(Invocation invocation) {
		setAttach(INVOCATION, invocation);
	}

	@Override
	public Invocation getInvocation() {
		return (Invocation) getAttach(INVOCATION);
	}

	@Override
	public String getUUID() {
		return (String) getAttach(UUID);
	}

	@Override
	public void setUUID(String uuid) {
		setAttach(UUID, uuid);
	}

	@Override
	public boolean isAsync() {
		// Unboxes the stored Boolean, so setAsync must be called first; until then the value is
		// null and this throws NullPointerException.
		return (Boolean) getAttach(ASYNC);
	}

	@Override
	public void setAsync(boolean async) {
		setAttach(ASYNC, async);
	}

	@Override
	public boolean isCompatible() {
		// Same precondition as isAsync: setCompatible must have run first.
		return (Boolean) getAttach(COMPATIBLE);
	}

	@Override
	public void setCompatible(boolean compatible) {
		setAttach(COMPATIBLE, compatible);
	}

	@Override
	public void setMeta(InvokeMeta meta) {
		setAttach(META, meta);
	}

	@Override
	public InvokeMeta meta() {
		return (InvokeMeta) getAttach(META);
	}

	@Override
	public void addTrace(String desc) {
		// Each entry is stamped with System.currentTimeMillis at the moment of the call, and the
		// list keeps insertion order.
		this.traceItems.add(new TraceItem(desc, System.currentTimeMillis()));
	}

	@Override
	public void setPhysicalGroup(String physicalGroup) {
		setAttach(PHYSICAL_GROUP, physicalGroup);
	}

	@Override
	public String getPhysicalGroup() {
		return (String) getAttach(PHYSICAL_GROUP);
	}

	@Override
	public List<TraceItem> getTraces() {
		return traceItems;
	}

}
