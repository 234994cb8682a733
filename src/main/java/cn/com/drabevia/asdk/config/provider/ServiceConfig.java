/*
 * Holds the settings for publishing one service implementation and exports it once per configured
 * protocol. setScenarios records the implementation object, its interfaces, its class, a default
 * version from its class-level Version annotation and any Health annotation. export then runs
 * doExportForProtocol for each non-null protocol, which fills in missing application, registry and
 * configuration objects, resolves host and port, and gathers parameters into a string map. From
 * these it builds a provider URI, wraps the object in an invoker and hands it to the application's
 * engine. Each exported invoker is stored under a protocol/configuration/registry name key that
 * destroyInternal rebuilds to unexport it, and the export flag gates both directions.
 */
package cn.com.drabevia.asdk.config.provider;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.ServiceLoader;
import cn.com.drabevia.asdk.common.SignalHook;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.Version;
import cn.com.drabevia.asdk.common.annotation.Health;
import cn.com.drabevia.asdk.common.annotation.Parameter;
import cn.com.drabevia.asdk.common.annotation.Scenario;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;
import cn.com.drabevia.asdk.common.support.Defaults;
import cn.com.drabevia.asdk.common.util.NetUtils;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.config.AbstractConfig;
import cn.com.drabevia.asdk.config.ApplicationConfig;
import cn.com.drabevia.asdk.config.ConfigurationConfig;
import cn.com.drabevia.asdk.config.ProtocolConfig;
import cn.com.drabevia.asdk.config.RegistryConfig;
import cn.com.drabevia.asdk.config.ScenariosConfig;
import cn.com.drabevia.asdk.core.ProxyFactory;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.remoting.service.GenericService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Service back-end client
 */
public class ServiceConfig extends AbstractConfig {

	private static final long serialVersionUID = 5924856079079468156L;

	/**
	 * Timeout
	 */
	private Integer timeout;

	/**
	 * Version number of service
	 */
	private String version = "1.0.0";

	/**
	 * Minimum number of threads in thread pool
	 */
	private Integer minThread;

	/**
	 * Maximum number of threads in thread pool
	 */
	private Integer maxThread;

	/**
	 * Capacity of thread pool
	 */
	private Integer capacityTheard;

	/**
	 * Whether to start a thread pool
	 */
	private boolean executor;

	/**
	 * Keep-alive aging time
	 */
	private Long keepalivetime;

	/**
	 * Set protocol
	 */
	private List<ProtocolConfig> protocols;

	/**
	 * Service level configuration
	 */
	private String service;

	/**
	 * Service Interface
	 * */
	private Class<?>[] services;

	/**
	 * Service implementation
	 */
	private Object ref;

	/**
	 * Service implementation class
	 */
	private Class<?> clazz;

	/**
	 * Asynchronous mode or not
	 */
	private boolean async;

	/**
	 * Set by setScenarios when the implementation is a GenericService; when true, the export adds
	 * generic=true and skips listing interface methods.
	 */
	private boolean generic;

	/**
	 * Physical grouping
	 */
	private String physicalGroup;

	/**
	 * Health Check Service Number
	 */
	private String health;

	/**
	 * Paired with health; setAutoHealth fills both from a Health annotation and requires both to
	 * contain text.
	 */
	private String healthVersion;

	/**
	 * Health check request limit
	 */
	private long healthLimit;

	/**
	 * extended attributes
	 */
	private Map<String, Object> expandProperties = new HashMap<String, Object>();

	/**
	 * True once the service has been exported
	 */
	private transient AtomicBoolean export = new AtomicBoolean(false);

	/**
	 * Default version number
	 */
	private String defaultVersion = "1.0.0";
	
	/**
	 * Copied first into each export's parameter map, so the fixed keys put afterwards overwrite
	 * any pair with the same key. addAppendParam writes into this map, so it needs the map to be
	 * non-null.
	 */
	protected Map<String, String> apendParam = new HashMap<String, String>();

	/**
	 * Exported invokers keyed as protocol name/configuration name/registry name. It is filled by
	 * doExportForProtocol, drained by destroyInternal, and read by getURI and shutdownInput. Two
	 * protocols whose three names match share one key, and the later put replaces the earlier
	 * entry.
	 */
	private final Map<String, Invoker<?, ?>> invokers = new HashMap<String, Invoker<?, ?>>();

	private List<ScenariosConfig> scenarios;

	/**
	 * Obtained from the service loader under the name "jdk"; turns ref, its interfaces and the
	 * export URI into the invoker given to the engine.
	 */
	private ProxyFactory proxyFactory = ServiceLoader.getServiceLoader(ProxyFactory.class).getAdaptiveService("jdk");

	private boolean dynamicService;
	
	/**
	 * Runnable.run cannot throw the checked LifecycleException from destroy, so it is caught and
	 * printed here.
	 */
	private Runnable shutdownHook = new Runnable() {
		public void run() {
			try {
				ServiceConfig.this.destroy();
			} catch (LifecycleException e) {
				e.printStackTrace();
			}
		}
	};

	public List<ProtocolConfig> getProtocols() {
		return protocols;
	}
	
	/**
	 * Returns with a warning if the flag is already set. Both this and doExport are synchronized
	 * on the instance, so the check and the compare-and-set below cannot interleave with another
	 * export.
	 */
	public synchronized void export() {
		if (export.get()) {
			logger.warn(String.format("has already been exported, so ignore the export request!"));
			return;
		}

		doExport();
	}

	private synchronized void doExport() {
		// The flag is set before any protocol is exported, so if one protocol throws part way, the
		// flag stays true and later export calls are ignored.
		if (!export.compareAndSet(false, true)) {
			throw new IllegalStateException("Already unexported!");
		}
		doExportUrls();
	}

	/**
	 * Stores a new ConfigurationConfig on the protocol when it has none; the caller re-reads the
	 * protocol because the argument itself is not replaced.
	 */
	private void checkConfiguration(ConfigurationConfig configuration, ProtocolConfig protocol) {
		if (configuration == null) {
			protocol.setConfiguration(new ConfigurationConfig());
		}
	}

	private void doExportUrls() {
		// setProtocol must be called before export, because protocols stays null until then and
		// the loop cannot iterate it.
		List<ProtocolConfig> protocols = this.protocols;
		// Multiple protocol publications
		for (ProtocolConfig protocolConfig : protocols) {
			// setProtocol accepts null, so null entries are skipped here.
			if (protocolConfig == null) {
				continue;
			}
			doExportForProtocol(protocolConfig);
		}
	}

	/**
	 * Exports the service over a single protocol
	 */
	private void doExportForProtocol(ProtocolConfig protocolConfig) {

		ApplicationConfig application = protocolConfig.getApplication();
		RegistryConfig registry = protocolConfig.getRegistry();

		ConfigurationConfig configuration = protocolConfig.getConfiguration();

		checkApplication(application, protocolConfig);
		checkRegistry(registry, protocolConfig);
		checkConfiguration(configuration, protocolConfig);
		// Re-read because the check methods store new default objects on the protocol but leave
		// these locals unchanged.
		application = protocolConfig.getApplication();
		registry = protocolConfig.getRegistry();
		configuration = protocolConfig.getConfiguration();

		String name = protocolConfig.getName();
		// A missing or empty name becomes "abus" and is written back, so the invoker key and
		// destroyInternal see the same name.
		if (name == null || name.length() == 0) {
			name = "abus";
			protocolConfig.setName(name);
		}

		String host = protocolConfig.getHost();
		// An invalid configured host is replaced by a local address chosen through the protocol's
		// network interface; if that is invalid too, the export stops with a RuntimeException
		// carrying the host.
		if (NetUtils.isInvalidLocalHost(host)) {
			host = NetUtils.getLocalHost(protocolConfig.getNetworkInterface());
		}

		if (NetUtils.isInvalidLocalHost(host)) {
			throw new RuntimeException("\u65e0\u6548IP\u5730\u5740\uff0c\u8bf7\u68c0\u67e5IP\u5730\u5740\u662f\u5426\u914d\u7f6e\u6b63\u786e\uff0c\u5f53\u524dIP\u5730\u5740\u4e3a:" + host);
		}

		Integer port = protocolConfig.getPort();
		// An unset port or one below 1 falls back to 9527, and ports below 1024 are replaced by a random port. For
		// example, 0 becomes 9527, 80 becomes random, and 8080 is kept.
		if (port == null || port < 1) {
			port = Constants.DEFAULT_PORT;
		}

		if (port < 1024) {
			if (logger.isWarnEnabled()) {
				logger.warn("protocol port : " + port + " is not valid! use random port!");
			}
			port = NetUtils.getRandomPort();
			if (logger.isDebugEnabled()) {
				logger.debug("protocol\u968f\u673a\u9009\u62e9\u7aef\u53e3\u4e3a:" + port);
			}
		}

		// Initialize configuration , verification
		protocolConfig.setHost(host);
		// Host and port are written back, so a random port picked above is visible to anyone
		// reading the protocol later.
		protocolConfig.setPort(port);

		protocolConfig.setName(name);

		// Built fresh for each protocol, so one protocol's entries do not leak into another's URI.
		Map<String, String> map = new HashMap<String, String>();
		// Parameters carried by applications
		if(apendParam != null && apendParam.size() != 0){
			map.putAll(apendParam);
		}

		// The dynamic flag is always sent as "false" at this point; isDynamicService is published
		// through its own Parameter annotation.
		map.put(Constants.PARAMETERS.COMMON_DYNAMIC_KEY.key().name(), "false");
		map.put("sdkversion", Version.getVersion());
		// Taken per protocol, so each protocol's map carries its own export time in milliseconds.
		map.put("timestamp", String.valueOf(System.currentTimeMillis()));
		// PID of startup process
		if (Version.getPid() > 0) {
			// Added only when the process id is known to be positive.
			map.put("pid", String.valueOf(Version.getPid()));
			if (logger.isDebugEnabled()) {
				logger.debug("\u542f\u52a8JVM\u8fdb\u7a0bPID\u4e3a:"+Version.getPid());
			}
		}
		// Each related config is written under its prefix and then Defaults.appendDefault adds
		// defaults for that prefix. The protocol itself uses "protocol.", and this object is
		// passed without a prefix argument, followed by the "provider" defaults.
		appendParameters(map, protocolConfig.getApplication(), "application.");
		Defaults.appendDefault(map, "application.", true);

		appendParameters(map, protocolConfig.getRegistry(), "registry.");
		Defaults.appendDefault(map, "registry.", true);
		appendParameters(map, protocolConfig.getConfiguration(), "configuration.");
		Defaults.appendDefault(map, "configuration.", true);
		appendParameters(map, protocolConfig.getSleuthConfig(), "sleuth.");
		Defaults.appendDefault(map, "sleuth.", true);
		appendParameters(map, protocolConfig.getSsl(), "ssl.");
		Defaults.appendDefault(map, "ssl.", true);
		appendParameters(map, protocolConfig, "protocol.");
		Defaults.appendDefault(map, "protocol.", true);
		appendParameters(map, this);
		Defaults.appendDefault(map, "provider", false);
		// Expand the data extension
		appendExpendProperties(map);

		if (logger.isDebugEnabled()) {
			logger.debug("\u670d\u52a1\u7aef\u53d1\u5e03\u662f\u5426\u6cdb\u5316\u6a21\u5f0f:" + generic);
			logger.debug("\u670d\u52a1\u7aef\u53d1\u5e03\u662f\u5426\u5f02\u6b65\u6a21\u5f0f:" + async);
		}

		// Non-generic services publish their interfaces' methods with the service version; generic
		// ones carry only the generic=true entry.
		if (!generic) {
			appendInterfaceMethod(map, services, version);
		}

		if (generic) {
			map.put("generic", String.valueOf(true));
		}

		URI uri = new URI("provider", name, host, port, map);

		// ref is set by setScenarios. The check runs only after host, port and name have already
		// been written back to the protocol.
		if (ref == null) {
			throw new IllegalArgumentException("\u5bf9\u8c61\u5e94\u7528\u4e3a\u7a7a");
		}

		Invoker<?, ?> invoker = proxyFactory.getInvoker(ref, services, uri, map);

		// The engine returns the invoker it actually exported; that returned object, not the proxy
		// invoker, is stored and later passed to unExport.
		Invoker<?, ?> exported = application.getEngine().export(uri, invoker);
		logger.info(String.format("Export parameter:\n%s", toHumanStr(map)));
		// Example: protocol "abus", configuration "cfg" and registry "reg" give "abus/cfg/reg"; a
		// null name prints as "null" in the key.
		String key = String.format("%s/%s/%s", protocolConfig.getName(), configuration.getName(), registry.getName());
		if (key != null && exported != null) {
			invokers.put(key, exported);
			if (logger.isInfoEnabled()) {
				logger.info("\u670d\u52a1\u53d1\u5e03\u6210\u529f\uff0c\u53d1\u5e03\u5e38\u91cf\u4fe1\u606f:" + map);
			}

			// The hook is added for each protocol whose application asks for shutdown on a
			// termination signal.
			if (application.isShutdownBySignal()) {
				SignalHook.addTermHook(shutdownHook);
			}
			return;
		}

		throw new RuntimeException(String.format("key or invoker is null.%s,%s", key, exported));
	}

	/**
	 * Renders one key=value per line for the log, in the map's iteration order.
	 */
	private String toHumanStr(Map<String, String> map) {
		StringBuilder builder = new StringBuilder(100);
		for (Map.Entry<String, String> entry:map.entrySet()) {
			builder.append(entry.getKey()).append("=").append(entry.getValue()).append("\n");
		}
		return builder.toString();
	}

	/**
	 * Flattens expandProperties into one string, with each entry as key#value followed by a
	 * semicolon. For {a=1, b=x} it yields "a#1;b#x;" in map order, an empty map gives "", and a
	 * null value prints as "null".
	 */
	private void appendExpendProperties(Map<String, String> map) {
		StringBuilder builder = new StringBuilder();
		for (String key : expandProperties.keySet()) {
			builder.append(key).append("#").append(expandProperties.get(key)).append(";");
		}
		map.put("expendproperties", builder.toString());
	}

	/**
	 * Only stores a default on the protocol; the caller re-reads it, since reassigning the
	 * parameter does not reach the caller.
	 */
	private void checkApplication(ApplicationConfig application, ProtocolConfig protocol) {
		if (application == null) {
			application = new ApplicationConfig();
			protocol.setApplication(application);
		}
	}

	/**
	 * Same pattern as checkApplication, for the registry.
	 */
	private void checkRegistry(RegistryConfig registry, ProtocolConfig protocol) {
		if (registry == null) {
			registry = new RegistryConfig();
			protocol.setRegistry(registry);
		}
	}

	/**
	 * A null argument changes nothing. Otherwise it sets ref and clazz, marks generic for a
	 * GenericService, collects the object's interfaces through Spring ClassUtils, and sets
	 * defaultVersion from the class's Version annotation, or to "1.0.0" when there is none.
	 */
	public ServiceConfig setScenarios(Object o) {
		if (o == null) {
			return this;
		}
		this.ref = o;
		if (o instanceof GenericService) {
			generic = true;
		}
		// Spring's getAllInterfaces includes interfaces declared on superclasses of the object's
		// class.
		this.services = ClassUtils.getAllInterfaces(o);

		this.clazz = o.getClass();
		// Default version number
		cn.com.drabevia.asdk.common.annotation.Version ver = clazz.getAnnotation(cn.com.drabevia.asdk.common.annotation.Version.class);
		if (ver != null) {
			defaultVersion = ver.version();
		} else {
			defaultVersion = "1.0.0";
		}
		setAutoHealth(o);
		return this;
	}

	private void setAutoHealth(Object o){
		Health health = o.getClass().getAnnotation(Health.class);
		if(health == null){
			return;
		}
		this.health = health.scenario();
		this.healthVersion = health.version();
		// The fields are assigned before these checks, so a blank value is already stored when
		// Assert.hasText throws IllegalArgumentException.
		Assert.hasText(this.health, "scenario can not be empty if @Health is enabled");
		Assert.hasText(this.healthVersion, "version can not be empty if @Health is enabled");
	}

	/**
	 * Acts only when the flag flips from true to false, so a repeated destroy, or one before
	 * export, does nothing. For each protocol it rebuilds the export key, removes the invoker and
	 * unexports it through the application's engine. A missing invoker raises a RuntimeException
	 * after the flag is cleared, leaving later protocols exported and skipping the super call.
	 */
	@Override
	protected void destroyInternal() throws LifecycleException {
		if (!export.compareAndSet(true, false)) {
			return;
		}
		List<ProtocolConfig> protocolConfigs = this.protocols;
		if (protocolConfigs == null) {
			return;
		}
		if (protocolConfigs.size() == 0) {
			return;
		}
		for (ProtocolConfig protocolConfig : protocolConfigs) {
			RegistryConfig registry = protocolConfig.getRegistry();
			ConfigurationConfig configuration = protocolConfig.getConfiguration();
			Invoker<?, ?> invoker = invokers.remove(String.format("%s/%s/%s", protocolConfig.getName(),
					configuration.getName(), registry.getName()));
			if (invoker != null) {
				protocolConfig.getApplication().getEngine().unExport(invoker);
			} else {
				throw new RuntimeException("Invoker already destroyed?");
			}
		}
		if (logger.isInfoEnabled()) {
			logger.info("\u670d\u52a1\u4e0b\u7ebf\u6210\u529f!");
		}
		super.destroyInternal();
	}

	public Integer getTimeout() {
		return timeout;
	}

	/**
	 * Generate method list
	 */
	@Override
	protected String getMethods(Class<?> clazz, String version) {
		// Produces the class name, a slash, the version, "=", then comma-separated method names,
		// each followed by its version in parentheses. For example,
		// "demo.Svc/1.0.0=a(version:1.0.0),b(version:1.0.0)". Class.getMethods includes inherited
		// public methods and returns them in no fixed order.
		StringBuilder builder = new StringBuilder();
		String clazzName = clazz.getName(); // com.xxx.dddService
		builder.append(clazzName);
		builder.append("/");
		builder.append(version);
		builder.append("=");
		Method[] methods = clazz.getMethods();
		int size = methods.length;
		for (int i = 0; i < size; i++) {
			Method method = methods[i];
			// A method renamed with @Scenario is published under that name, which consumers call.
			Scenario scenario = method.getAnnotation(Scenario.class);
			String name = scenario == null || StringUtils.isBlank(scenario.value()) ? method.getName() : scenario.value();
			builder.append(name);
			// The lookup uses the Java method name and parameter types, not the Scenario name.
			builder.append(getVersion(method)); // Read version number from the implementation class method
			if (i != size - 1) {
				builder.append(",");
			}
		}
		return builder.toString();
	}

	@Parameter(key = Constants.PARAMETERS.COMMON_VERSION_KEY, def = "1.0.0")
	public String getVersion() {
		return version;
	}

	/**
	 * Looks up a public method with the same signature on clazz, so a Version annotation there
	 * overrides defaultVersion. If the method is not found or clazz is null, the exception is
	 * swallowed and defaultVersion is used.
	 */
	private String getVersion(Method method) {
		StringBuilder builder = new StringBuilder();
		builder.append("(");
		builder.append("version:");
		String versionString = defaultVersion;
		try {
			Method mn = clazz.getMethod(method.getName(), method.getParameterTypes());
			cn.com.drabevia.asdk.common.annotation.Version ve = mn.getAnnotation(cn.com.drabevia.asdk.common.annotation.Version.class);
			if (ve != null) {
				versionString = ve.version();
			} else {
				versionString = defaultVersion;
			}
		} catch (Exception e) {

		}
		builder.append(versionString);
		builder.append(")");
		return builder.toString();
	}

	public ServiceConfig setTimeout(Integer timeout) {
		this.timeout = timeout;
		return this;
	}

	public ServiceConfig setVersion(String version) {
		this.version = version;
		return this;
	}

	@Parameter(key = Constants.PARAMETERS.COMMON_SERVICE_KEY)
	public String getService() {
		return service;
	}

	public ServiceConfig setService(String service) {
		this.service = service;
		checkNotNull(this.service);
		return this;
	}

	/**
	 * Creates the list on first use; export walks the protocols in the order they were added.
	 */
	public void setProtocol(ProtocolConfig protocol) {
		if (protocols == null) {
			protocols = new ArrayList<ProtocolConfig>();
		}
		protocols.add(protocol);
	}

	/**
	 * Needs the list to exist, so it must follow at least one setProtocol call.
	 */
	public void removeProtocol(ProtocolConfig protocol) {
		protocols.remove(protocol);
	}

	public boolean isAsync() {
		return async;
	}

	/**
	 * Kept out of the exported parameter map.
	 */
	@Parameter(excluded = true)
	public Class<?> getClazz() {
		return clazz;
	}

	public void setPhysicalGroup(String physicalGroup) {
		this.physicalGroup = physicalGroup;
	}
	/**
	 * clazz drives the per-method version lookup; a later setScenarios call overwrites it.
	 */
	public ServiceConfig setClazz(Class<?> clazz) {
		this.clazz = clazz;
		return this;
	}

	/**
	 * Stores the given map itself, so changes the caller makes to it later show up in later
	 * exports.
	 */
	public void setAppendParam(Map<String, String> apendParam) {
		this.apendParam = apendParam;
	}

	public ServiceConfig addAppendParam(String key, String value) {
		this.apendParam.put(key, value);
		return this;
	}

	public void addExpandProperty(String key, Object value) {
		expandProperties.put(key, value);
	}

	public Map<String, Object> getExpandProperties() {
		return expandProperties;
	}

	public Integer getMinThread() {
		return minThread;
	}

	public Integer getMaxThread() {
		return maxThread;
	}

	public Integer getCapacityTheard() {
		return capacityTheard;
	}

	public Long getKeepalivetime() {
		return keepalivetime;
	}

	@Parameter(key = Constants.PARAMETERS.COMMON_PHYSICALGROUP_KEY)
	public String getPhysicalGroup() {
		return physicalGroup;
	}

	@Parameter(key = Constants.PARAMETERS.P_EXECUTOR_KEY)
	public boolean isExecutor() {
		return executor;
	}

	/**
	 * Returns the scenarios list and is unrelated to the two-argument getMethods that builds the
	 * method string.
	 */
	public List<ScenariosConfig> getMethods() {
		return scenarios;
	}

	public void setKeepalivetime(Long keepalivetime) {
		this.keepalivetime = keepalivetime;
	}

	public void setExecutor(boolean executor) {
		this.executor = executor;
	}

	public void setCapacityTheard(Integer capacityTheard) {
		this.capacityTheard = capacityTheard;
	}

	/**
	 * Set asynchronous mode; a null value is ignored
	 */
	@Deprecated
	public ServiceConfig setAsync(Boolean async) {
		if (async != null) {
			this.async = async.booleanValue();
		}
		return this;
	}

	public ServiceConfig setAsync(boolean async) {
		this.async = async;
		return this;
	}

	public void setMinThread(Integer minThread) {
		this.minThread = minThread;
	}

	public void setMaxThread(Integer maxThread) {
		this.maxThread = maxThread;
	}

	public URI getURI(String key) {
		// Takes the protocol/configuration/registry key; an unknown key makes get return null, and
		// the getURI call on it then throws NullPointerException.
		return invokers.get(key).getURI();
	}


	public void setHealth(String health) {
		this.health = health;
	}

	@Parameter(key = Constants.PARAMETERS.P_HEALTH_CODE_KEY)
	public String getHealth() {
		return health;
	}

	public void setHealthVersion(String healthVersion) {
		this.healthVersion = healthVersion;
	}

	@Parameter(key = Constants.PARAMETERS.P_HEALTH_VERSION_KEY)
	public String getHealthVersion() {
		return healthVersion;
	}

	@Parameter(key = Constants.PARAMETERS.P_HEALTH_LIMIT_KEY)
	public long getHealthLimit() {
		return healthLimit;
	}

	/**
	 * Published under the health-limit parameter key at export time.
	 */
	public ServiceConfig setHealthLimit(long healthLimit) {
		this.healthLimit = healthLimit;
		return this;
	}

	@Parameter(key = Constants.PARAMETERS.P_DYNAMICSERVICE_KEY)
	public boolean isDynamicService() {
		return dynamicService;
	}

	public void setDynamicService(boolean dynamicService) {
		this.dynamicService = dynamicService;
	}
	public void shutdownInput() {
		// Reaches only invokers still stored, so after destroyInternal has removed them this loop
		// does nothing.
		for(Invoker invoker : invokers.values()){
			invoker.shutdownInput();
		}
	}
}
