/*
 * Fills one ProtocolConfig created with the adapter. Scalar setters store the value and forward
 * it. The nested setters, called by set-next rules when a child element ends, install the child
 * adapter's target on the protocol's config. The finished target is what
 * ReferenceConfigAdapter.setProtocol installs on a reference.
 */
package cn.com.drabevia.asdk.config.rule.adapter;

import cn.com.drabevia.asdk.config.ProtocolConfig;

public class ProtocolConfigAdapter implements Adapter<ProtocolConfig> {
	private final ProtocolConfig target = new ProtocolConfig();
	private String name;
	private String host;
	/**
	 * Port, timeout, thread count and heartbeat are boxed, so null means their setter never ran.
	 */
	private Integer port;
	private Integer timeout;
	private boolean bind;
	private Integer iothreads;
	private Integer heartbeatinterval;
	private String transportType;
	private String physicalGroup;
	private String networkInterface;
	private ApplicationConfigAdapter application;
	private RegistryConfigAdapter registry;
	private ConfigurationConfigAdapter configuraton;
	private SleuthConfigAdapter sleuthConfig;
	private SslConfigAdapter ssl;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		this.target.setName(name);
	}

	public String getHost() {
		return host;
	}

	/**
	 * The host is passed through unchecked, so an empty or null host reaches the target as is.
	 */
	public void setHost(String host) {
		this.host = host;
		this.target.setHost(host);
	}

	/**
	 * The network interface is read and written through the target alone.
	 */
	public String getNetworkInterface() {
		return target.getNetworkInterface();
	}

	public void setNetworkInterface(String networkInterface) {
		target.setNetworkInterface(networkInterface);
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
		this.target.setPort(port);
	}

	public Integer getTimeout() {
		return timeout;
	}

	public void setTimeout(Integer timeout) {
		this.timeout = timeout;
		this.target.setTimeout(timeout);
	}

	public boolean isBind() {
		return bind;
	}

	public void setBind(boolean isBind) {
		target.setBind(isBind);
	}

	public Integer getIothreads() {
		return iothreads;
	}

	public void setIothreads(Integer iothreads) {
		this.iothreads = iothreads;
		this.target.setIothreads(iothreads);
	}

	public Integer getHeartbeatinterval() {
		return heartbeatinterval;
	}

	public void setHeartbeatinterval(Integer heartbeatinterval) {
		this.heartbeatinterval = heartbeatinterval;
		this.target.setHeartbeatinterval(heartbeatinterval);
	}

	public String getTransportType() {
		return transportType;
	}

	public void setTransportType(String transportType) {
		this.transportType = transportType;
		this.target.setTransportType(transportType);
	}

	public ApplicationConfigAdapter getApplication() {
		return application;
	}

	/**
	 * Called with the child adapter when its application element ends. A null argument clears the
	 * stored adapter but leaves the target's application as it was.
	 */
	public void setApplication(ApplicationConfigAdapter application) {
		this.application = application;
		if (application != null) {
			this.target.setApplication(application.target());
		}
	}

	public RegistryConfigAdapter getRegistry() {
		return registry;
	}

	public void setRegistry(RegistryConfigAdapter registry) {
		this.registry = registry;
		if (registry != null) {
			this.target.setRegistry(registry.target());
		}
	}

	public ConfigurationConfigAdapter getConfiguraton() {
		return configuraton;
	}

	/**
	 * Maps onto the target's setConfiguration, and this adapter-side name is the one
	 * ProtocolRule's set-next rule calls.
	 */
	public void setConfiguraton(ConfigurationConfigAdapter configuraton) {
		this.configuraton = configuraton;
		if (configuraton != null) {
			this.target.setConfiguration(configuraton.target());
		}
	}

	public SleuthConfigAdapter getSleuthConfig() {
		return sleuthConfig;
	}

	public void setSleuthConfig(SleuthConfigAdapter sleuthConfig) {
		this.sleuthConfig = sleuthConfig;
		if (sleuthConfig != null) {
			this.target.setSleuthConfig(sleuthConfig.target());
		}
	}

	/**
	 * Returns the live config, including any nested configs installed so far.
	 */
	@Override
	public ProtocolConfig target() {
		return target;
	}

	public String getPhysicalGroup() {
		return physicalGroup;
	}

	public void setPhysicalGroup(String physicalGroup) {
		this.physicalGroup = physicalGroup;
		this.target.setPhysicalGroup(physicalGroup);
	}

	/**
	 * Only the child's target is installed, and null leaves the target's ssl unchanged.
	 */
	public void setSsl(SslConfigAdapter ssl) {
		if (ssl != null) {
			this.target.setSsl(ssl.target());
		}
	}

	public SslConfigAdapter getSsl() {
		return this.ssl;
	}
}
