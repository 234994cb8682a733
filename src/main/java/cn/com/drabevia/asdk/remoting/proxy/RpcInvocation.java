/*
 * A serializable RPC message holding routing fields, arguments, string attachments, multi-valued
 * inline entries and a global sequence. Each routing getter falls back to a reserved attachment
 * key when its field is null. For example, with version null and "__version__" set to "2",
 * getVersion returns "2". getAttachments returns a read-only view, getInline() returns a copy, and
 * getInline(key) returns the map's own list.
 */
package cn.com.drabevia.asdk.remoting.proxy;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import cn.com.drabevia.asdk.common.util.HexUtil;
import cn.com.drabevia.asdk.core.remoting.Invocation;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <i>RpcInvocation</i> implementation of <i>Invocation</i> for <b>RPC</b> remoting
 * 
 *
 */
public class RpcInvocation implements Invocation, Serializable {

	private static final long serialVersionUID = 1L;

	private String service;
	private String version;
	private String scenario;
	private String scenarioVersion;
	private Object[] arguments;
	/**
	 * Set when the field is declared, so an instance built by the no-arg constructor also starts
	 * with an empty map.
	 */
	private Map<String, String> attachments = new HashMap<String, String>();
	/**
	 * Keeps keys in insertion order; several values may be kept under one key.
	 */
	private MultiValueMap<String,String> inline = new LinkedMultiValueMap<String,String>(4);
	/**
	 * The no-arg constructor leaves this null, and no setter changes it after construction.
	 */
	private String gbobleSequence;

	public RpcInvocation() {
	}

	/**
	 * Used by RPCMessageFactory and clone. Null arguments become an empty array, and a null uuid
	 * gets a fresh sequence from HexUtil.
	 */
	RpcInvocation(String service, String version, String scenario, String scenarioVersion, Object[] arguments,
			String uuid) {
		this.service = service;
		this.version = version;
		this.scenario = scenario;
		this.scenarioVersion = scenarioVersion;
		this.arguments = arguments == null ? new Object[0] : arguments;
		attachments = new HashMap<String, String>();
		this.gbobleSequence = uuid == null ? HexUtil.nextSequence() : uuid;
	}

	public RpcInvocation(cn.com.drabevia.sdk.core.remoting.Invocation invocation) {
		// Always throws, whatever invocation is passed in.
		throw new UnsupportedOperationException();
	}
	
	@Override
	public String getVersion() {
		return version != null ? version : getAttachment("__version__");
	}

	@Override
	public String getScenario() {
		return scenario != null ? scenario : getAttachment("__scenario__");
	}

	@Override
	public String getScenarioVersion() {
		return scenarioVersion != null ? scenarioVersion : getAttachment("__scenarioversion__");
	}

	@Override
	public String getService() {
		return service != null ? service : getAttachment("__service__");
	}

	@Override
	public Object[] getArguments() {
		return arguments;
	}

	@Override
	public String getGlobalSequence() {
		return gbobleSequence;
	}

	@Override
	public Map<String, String> getAttachments() {
		// The view reads the live map, so later setAttachment calls show through it, while any
		// write to the view throws.
		return Collections.unmodifiableMap(attachments);
	}

	public void setService(String service) {
		this.service = service;
	}

	public void setScenario(String scenario) {
		this.scenario = scenario;
	}

	public void setScenarioVersion(String scenarioVersion) {
		this.scenarioVersion = scenarioVersion;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setArguments(Object[] arguments) {
		this.arguments = arguments == null ? new Object[0] : arguments;
	}

	@Override
	public void setAttachments(Map<String, String> attachments) {
		// A null or empty map leaves the current attachments in place. A non-empty one replaces
		// them all.
		if (attachments != null && !attachments.isEmpty()) {
			this.attachments.clear();
			this.attachments.putAll(attachments);
		}
	}

	@Override
	public void removeAttachment(String key) {
		attachments.remove(key);
	}

	@Override
	public void setAttachment(String key, String value) {
		attachments.put(key, value);
	}

	public void setAttachmentIfAbsent(String key, String value) {
		// The first value stored for a key wins, and later calls do not overwrite it.
		if (!attachments.containsKey(key)) {
			attachments.put(key, value);
		}
	}
	
	@Override
	public void addAttachments(Map<String, String> attachments) {
		this.attachments.putAll(attachments);
	}
	
	@Override
	public MultiValueMap<String,String> getInline() {
		// Returns a new map, so adding or removing keys on it leaves this invocation's own map
		// unchanged.
		return new LinkedMultiValueMap<String,String>(inline);
	}

	@Override
	public void addInline(String key,String value) {
		inline.add(key, value);
	}
	
	@Override
	public void setInline(String key, String value) {
		// Replaces every value under the key with this single value, whereas addInline appends.
		inline.set(key, value);
	}
	
	@Override
	public void setInlines(MultiValueMap<String, String> inlines) {
		inline.clear();
		inline.addAll(inlines);
	}
	
	@Override
	public List<String> getInline(String key) {
		// Returns the stored list itself, or null when the key is absent.
		return inline.get(key);
	}

	public void addAttachmentsIfAbsent(Map<String, String> attachments) {
		if (attachments == null) {
			return;
		}
		for (Map.Entry<String, String> entry : attachments.entrySet()) {
			setAttachmentIfAbsent(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public String getAttachment(String key) {
		return attachments.get(key);
	}

	@Override
	public String getAttachment(String key, String defaultValue) {
		String value = attachments.get(key);
		// An empty string counts as missing here, unlike getAttachment(key), which returns it
		// as-is.
		if (value == null || value.length() == 0) {
			return defaultValue;
		}
		return value;
	}

	@Override
	public Invocation clone(String service, String version, String scenario, String scenarioVersion) {
		// Keeps the same arguments array and sequence but takes new routing fields. Attachments
		// are copied through setAttachments, so an empty source leaves the clone's map empty.
		RpcInvocation rpcInvocation = new RpcInvocation(service, version, scenario, scenarioVersion, arguments,
				gbobleSequence);
		rpcInvocation.setAttachments(attachments);
		return rpcInvocation;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Uses the getters, so values taken from fallback attachments are printed. Each argument
		// is followed by a comma.
		builder.append("服务码：").append(getService()).append("服务版本：").append(getVersion()).append("场景码 : ")
				.append(getScenario()).append(", 场景版本 :").append(getScenarioVersion()).append(",").append(" 参数:");
		if (arguments != null && arguments.length != 0) {
			for (Object obj : arguments) {
				builder.append(obj).append(",");
			}
		}
		return builder.toString();
	}
}
