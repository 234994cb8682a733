/*
 * Collects one protocol endpoint's settings: name, host, port, timeout, bind flag, IO threads,
 * heartbeat, transport type, network interface and physical group. It also links the application,
 * registry, backup registries, configuration server, tracing and SSL configs. Getters of the plain
 * values carry @Parameter keys. The linked config objects are excluded or left unannotated. When
 * this config is destroyed, it destroys the linked application's engine first, then runs the
 * inherited teardown.
 */
package cn.com.drabevia.asdk.config;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.annotation.Parameter;
import cn.com.drabevia.asdk.common.config.Propertys;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ProtocolConfig extends AbstractConfig {

	private static final long serialVersionUID = -4563204393965706635L;

	/**
	 * Atomic flag starting false; none of the methods here read or change it.
	 */
	private volatile AtomicBoolean init = new AtomicBoolean(false);

	// 协议名称
	private String name;

	// 协议发布地址
	private String host;

	// 协议占用端口
	private Integer port;

	// 超时参数
	private Integer timeout;

	// 是否是绑定协议
	private boolean bind;

	// io线程数
	private Integer iothreads;

	// 心跳参数
	private Integer heartbeatinterval;

	// 传输具体类型
	private String transportType;

	// 应用配置
	private ApplicationConfig application;

	// 注册配置
	private RegistryConfig registry;

	// 备份的注册中心
	private List<RegistryConfig> backupRegistries;

	private ConfigurationConfig configuration;

	private SleuthConfig sleuthConfig;
	// ssl
	private SSLConfig ssl;


	// 物理组
	private String physicalGroup;

	private String networkInterface;
	
	
	public ProtocolConfig() {
	}

	public ProtocolConfig setApplication(ApplicationConfig application) {
		this.application = application;
		return this;
	}

	public ProtocolConfig setRegistry(RegistryConfig registry) {
		this.registry = registry;
		return this;
	}

	public ProtocolConfig setConfiguration(ConfigurationConfig configuration) {
		this.configuration = configuration;
		return this;
	}
	/**
	 * Kept for the misspelled name; delegates to setConfiguration.
	 */
	@Deprecated
	public ProtocolConfig setConfiguraton(ConfigurationConfig configuration) {
		return setConfiguration(configuration);
	}

	public ConfigurationConfig getConfiguration() {
		return configuration;
	}

	/**
	 * registryIsPublic is not stored, so this behaves like setRegistry(registry).
	 */
	@Deprecated
	public ProtocolConfig setRegistry(RegistryConfig registry, boolean registryIsPublic) {
		this.registry = registry;
		return this;
	}

	public ProtocolConfig setName(String name) {
		this.name = name;
		return this;
	}

	public ProtocolConfig setHost(String host) {
		this.host = host;
		return this;
	}

	public ProtocolConfig setPort(Integer port) {
		this.port = port;
		return this;
	}

	public ProtocolConfig setTimeout(Integer timeout) {
		this.timeout = timeout;
		return this;
	}

	/**
	 * Unlike most setters here, this one and setHeartbeatinterval return void and cannot be
	 * chained.
	 */
	public void setIothreads(Integer iothreads) {
		this.iothreads = iothreads;
	}

	public void setHeartbeatinterval(Integer heartbeatinterval) {
		this.heartbeatinterval = heartbeatinterval;
	}

	/**
	 * Primitive, so isBind is false until set.
	 */
	public ProtocolConfig setBind(boolean isBind) {
		bind = isBind;
		return this;
	}

	public ProtocolConfig setTransportType(String transportType) {
		this.transportType = transportType;
		return this;
	}

	@Parameter(key = Constants.PARAMETERS.COMM_TIMEOUT_KEY)
	public Integer getTimeout() {
		return timeout;
	}

	@Parameter(key = Constants.PARAMETERS.PROTOCOL_BIND_KEY)
	public boolean isBind() {
		return bind;
	}

	/**
	 * Linked configs are excluded so they are not flattened into this protocol's parameters.
	 */
	@Parameter(excluded = true)
	public ApplicationConfig getApplication() {
		return application;
	}

	@Parameter(excluded = true)
	public RegistryConfig getRegistry() {
		return registry;
	}

	@Parameter(key = Constants.PARAMETERS.PROTOCOL_TRANSPORT_IOTHREADS)
	public Integer getIothreads() {
		return iothreads;
	}

	@Parameter(key = Constants.PARAMETERS.PROTOCOL_TRANSPORT_HEARTBEAT_KEY)
	public Integer getHeartbeatinterval() {
		return heartbeatinterval;
	}

	@Parameter(key = Constants.PARAMETERS.PROTOCOL_NAME_KEY)
	public String getName() {
		return name;
	}

	@Parameter(key = Constants.PARAMETERS.PROTOCOL_HOST_KEY)
	public String getHost() {
		// An explicitly set host wins. Otherwise the value comes from Propertys, looked up by the
		// key's name(), and may be null.
		return host == null ? Propertys.get(Constants.PARAMETERS.PROTOCOL_HOST_KEY.name()) : host;
	}

	@Parameter(key = Constants.PARAMETERS.PROTOCOL_PORT_KEY)
	public Integer getPort() {
		return port;
	}

	@Parameter(key = Constants.PARAMETERS.PROTOCOL_TRANSPRT_TYPE_KEY)
	public String getTransportType() {
		return transportType;
	}

	@Parameter(excluded = true)
	public SleuthConfig getSleuthConfig() {
		return sleuthConfig;
	}

	public void setSleuthConfig(SleuthConfig sleuthConfig) {
		this.sleuthConfig = sleuthConfig;
	}

	
	@Parameter(key = Constants.PARAMETERS.COMMON_PHYSICALGROUP_KEY)
	public String getPhysicalGroup() {
		return physicalGroup;
	}

	public void setPhysicalGroup(String physicalGroup) {
		this.physicalGroup = physicalGroup;
	}

	/**
	 * When no interface is set, the annotation's def supplies "eth0".
	 */
	@Parameter(key = Constants.PARAMETERS.PROTOCOL_NET_INF_KEY, def = "eth0")
	public String getNetworkInterface() {
		return networkInterface;
	}

	public void setNetworkInterface(String networkInterface) {
		this.networkInterface = networkInterface;
	}

	public void setSsl(SSLConfig ssl) {
		this.ssl = ssl;
	}

	public SSLConfig getSsl() {
		return ssl;
	}

	@Parameter(excluded = true)
	public List<RegistryConfig> getBackupRegistries() {
		return backupRegistries;
	}

	public void setBackupRegistries(List<RegistryConfig> backupRegistries) {
		this.backupRegistries = backupRegistries;
	}

	/**
	 * Tears down what the application's engine holds: protocols, configuration centres, registries.
	 */
	@Override
	protected void destroyInternal() throws LifecycleException {
		// getEngine creates an engine if the application has none, so destroy always gets a
		// non-null engine. The engine teardown runs before the parent's destroyInternal.
		if (application != null) {
			application.getEngine().destroy();
		}
		super.destroyInternal();
	}

}
