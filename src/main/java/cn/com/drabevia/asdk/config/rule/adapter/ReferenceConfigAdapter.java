/*
 * Builds one ReferenceConfig from an sdk/consumer element. Attribute setters forward to it, partly
 * under different names, while setProtocol, setBalance and addAppendParam receive the nested
 * adapters and property pairs that ConsumerRule routes here.
 */
package cn.com.drabevia.asdk.config.rule.adapter;

import cn.com.drabevia.asdk.config.consumer.ReferenceConfig;

public class ReferenceConfigAdapter<T> implements Adapter<ReferenceConfig<T>> {
	/**
	 * Created without a type argument and cast to ReferenceConfig<T> in target(); the cast is
	 * unchecked, so T is whatever the caller assumes.
	 */
	private final ReferenceConfig<?> target = new ReferenceConfig<>();
	private Integer timeout;
	private String group;
	private String document;
	private String token;
	private boolean lazy;
	private boolean async;
	private String interfaceName;
	private boolean generic;
	private String service;
	private String version;
	private BalanceConfigAdapter balance;

	public Integer getTimeout() {
		return timeout;
	}

	public void setTimeout(Integer timeout) {
		this.timeout = timeout;
		this.target.setTimeout(timeout);
	}

	public String getGroup() {
		return group;
	}

	/**
	 * The group attribute becomes the target's service group.
	 */
	public void setGroup(String group) {
		this.group = group;
		this.target.setServiceGroup(group);
	}

	public String getDocument() {
		return this.document;
	}

	public void setDocument(String document) {
		this.target.setDocument(document);
	}

	public String getToken() {
		return this.token;
	}

	public void setToken(String token) {
		this.target.setToken(token);
	}

	public boolean isLazy() {
		return lazy;
	}

	public void setLazy(boolean lazy) {
		this.lazy = lazy;
		this.target.setLazy(lazy);
	}

	public boolean isAsync() {
		return async;
	}

	public void setAsync(boolean async) {
		this.async = async;
		this.target.setAsync(async);
	}

	public String getInterfaceName() {
		return interfaceName;
	}

	/**
	 * interfaceName maps to the target's service interface.
	 */
	public void setInterfaceName(String interfaceName) {
		this.interfaceName = interfaceName;
		this.target.setServiceInterface(interfaceName);
	}

	public boolean isGeneric() {
		return generic;
	}

	public void setGeneric(boolean generic) {
		this.generic = generic;
		this.target.setGeneric(generic);
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
		this.target.setService(service);
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
		this.target.setVersion(version);
	}

	public BalanceConfigAdapter getBalance() {
		return balance;
	}

	/**
	 * Only the protocol's target is installed, and a null argument leaves the reference unchanged.
	 */
	public void setProtocol(ProtocolConfigAdapter protocol) {
		if (protocol != null) {
			this.target.setProtocol(protocol.target());
		}
	}

	public void setBalance(BalanceConfigAdapter balance) {
		this.balance = balance;
		if (balance != null) {
			this.target.setBalance(balance.target());
		}
	}

	/**
	 * Called once per property element with its key and value attributes; each call is forwarded
	 * directly, so repeated keys reach the target as separate calls.
	 */
	public void addAppendParam(String key, String value) {
		this.target.addAppendParam(key, value);
	}

	/**
	 * Returns the same instance on every call, whatever T is.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public ReferenceConfig<T> target() {
		return (ReferenceConfig<T>) this.target;
	}
}
