/*
 * Keeps local caches of service addresses read from a Eureka registry and answers lookups from
 * them, registering this process as a provider or running as a consumer only, depending on the
 * protocol of the register URI. The lifecycle methods run in order: initInternal builds the
 * network helper, instance factory and listener, startInternal creates the client and attaches the
 * listener, and destroyInternal detaches it and shuts down. The four caches are filled in two
 * ways: each CacheRefreshedEvent rebuilds them all from the full registry, and getInstances pulls
 * single keys on demand when nothing relevant is cached. getCachedService then picks address sets
 * according to whether this system acts as an outgoing gateway, an incoming gateway or a plain
 * system. lastModified is shared by both fill paths and read by isSinceModified.
 */
package cn.com.drabevia.asdk.registry.eureka_g;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;
import cn.com.drabevia.asdk.common.registry.Identifys;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.core.ComplexDiscoveryClient;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.configuration.NotifyBean;
import cn.com.drabevia.asdk.core.configuration.bean.Scenarios;
import cn.com.drabevia.asdk.core.configuration.bean.SystemBean;
import cn.com.drabevia.asdk.core.registry.health.Health;
import cn.com.drabevia.asdk.core.registry.health.HealthIndicator;
import cn.com.drabevia.asdk.registry.AbstractDiscovery;
import cn.com.drabevia.asdk.registry.eureka.CloudEurekaClient;
import cn.com.drabevia.asdk.registry.eureka.EurekaClientConfigBean;
import cn.com.drabevia.asdk.registry.eureka.EurekaInstanceConfigBean;
import cn.com.drabevia.asdk.registry.eureka.InetUtils;
import cn.com.drabevia.asdk.registry.eureka.InetUtilsProperties;
import cn.com.drabevia.asdk.registry.eureka.InstanceInfoFactory;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import com.netflix.appinfo.ApplicationInfoManager;
import com.netflix.appinfo.EurekaInstanceConfig;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.appinfo.MyDataCenterInstanceConfig;
import com.netflix.appinfo.providers.EurekaConfigBasedInstanceInfoProvider;
import com.netflix.discovery.AbstractDiscoveryClientOptionalArgs;
import com.netflix.discovery.CacheRefreshedEvent;
import com.netflix.discovery.EurekaEvent;
import com.netflix.discovery.EurekaEventListener;
import com.netflix.discovery.shared.Application;
import com.netflix.discovery.shared.Applications;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Eureka客户端实现，支持Provider以及Consumer
 */
public class ESBEurekaDiscovery extends AbstractDiscovery implements ComplexDiscoveryClient {

	private static final Logger logger = LoggerFactory.getLogger(ESBEurekaDiscovery.class);
	//注册中心对eureka的引用
	private CloudEurekaClient eurekaClient;
	private InetUtils inetUtils;
	private InstanceInfoFactory instanceInfoFactory;
	private EurekaEventListener eventListener;
	/**
	 * Millisecond time of the last cache change, set either from the clock after an on-demand pull
	 * or from the timestamp of a refresh event.
	 */
	private long lastModified;
	//缓存的服务元数据，key为<serviceName:version>
	private ConcurrentMap<String, Set<URI>> cachedMicroUris = new ConcurrentHashMap<>();
	//缓存的系统元数据，key为systemcode
	private ConcurrentMap<String, Set<URI>> cachedSystemUris = new ConcurrentHashMap<>();
	
	/**
	 * Addresses of incoming gateways, keyed by "InGoing_" plus the gateway's area, for example
	 * "InGoing_A".
	 */
	private ConcurrentMap<String, Set<URI>> cachedInAreaUris = new ConcurrentHashMap<>();
	/**
	 * Addresses of outgoing gateways, keyed by "OutGoing_" plus the area of the calling system.
	 */
	private ConcurrentMap<String, Set<URI>> cachedOutAreaUris = new ConcurrentHashMap<>();
	/**
	 * May be null, in which case startInternal leaves the client configuration's own service URL
	 * in place.
	 */
	private final String serviceUrl;
	private IDataManager dataManager;

	/**
	 * Must be called before any lookup or refresh event, because the lookup, pull and listener
	 * paths call dataManager without a null check.
	 */
	public void wrap(IDataManager dataManager) {
		this.dataManager = dataManager;
	}

	public ESBEurekaDiscovery(String serviceUrl, URI registerUri, HealthIndicator healthIndicator) {
		super(registerUri, healthIndicator);
		this.serviceUrl = serviceUrl;
	}

	/**
	 * Passes no health indicator, so startInternal registers no health check handler for a
	 * provider built this way.
	 */
	public ESBEurekaDiscovery(String serviceUrl, URI registerUri) {
		super(registerUri, null);
		this.serviceUrl = serviceUrl;
	}

	/**
	 * 初始化
	 */
	protected void initInternal() throws LifecycleException {
		// These objects are used by startInternal, so this step has to run first.
		super.initInternal();
		inetUtils = new InetUtils(new InetUtilsProperties());
		instanceInfoFactory = new InstanceInfoFactory();
		eventListener = new EventListener();
	}

	/**
	 * 启动Eureka客户端，注册并且刷新服务时，会产生事件EurekaEvent
	 */
	protected void startInternal() throws LifecycleException {
		super.startInternal();
		InstanceInfo instanceInfo = null;
		ApplicationInfoManager applicationInfoManager = null;
		// The client config is built fresh on each start; only the service URL is copied into it
		// here.
		EurekaClientConfigBean clientConfig = new EurekaClientConfigBean();
		String registryUrl = serviceUrl;
		if (registryUrl != null) {
			clientConfig.setServiceUrl(registryUrl);
		}
		AbstractDiscoveryClientOptionalArgs discoveryClientOptionalArgs = null;
		// Only the protocols "provider" and "consumer" set up instance information. A provider
		// describes itself from the register URI, while a consumer turns off registration and uses
		// a default data-center instance config.
		if ("provider".equals(registerUri.getProtocol())) {// provider
			EurekaInstanceConfig instanceConfig = fillInstanceConfig(registerUri, inetUtils);
			instanceInfo = instanceInfoFactory.create(instanceConfig);
			applicationInfoManager = new ApplicationInfoManager(instanceConfig, instanceInfo);
		} else if ("consumer".equals(registerUri.getProtocol())) {// consumer
			clientConfig.setRegisterWithEureka(false);
			EurekaInstanceConfig instanceConfig = new MyDataCenterInstanceConfig();
			instanceInfo = new EurekaConfigBasedInstanceInfoProvider(instanceConfig).get();
			applicationInfoManager = new ApplicationInfoManager(instanceConfig, instanceInfo);
		}

		// The listener is attached right after the client is created, so the first cache refresh
		// already fills the local caches.
		eurekaClient = new CloudEurekaClient(applicationInfoManager, clientConfig, discoveryClientOptionalArgs);
		eurekaClient.registerEventListener(eventListener);
		if ("provider".equals(registerUri.getProtocol())) {
			if (healthIndicator != null) {
				eurekaClient.registerHealthCheck(new DefaultHealthCheckHandler(this));
			}
			// The instance is registered at once and only then marked UP, both on the local
			// instance info and through the client.
			eurekaClient.registryRightNow();
			instanceInfo.setStatus(InstanceInfo.InstanceStatus.UP);
			eurekaClient.setStatus(InstanceInfo.InstanceStatus.UP, instanceInfo);
		}

		if (logger.isInfoEnabled()) {
			logger.info("Start esb eureka registry client to Eureka Server[" + registryUrl + "] successfully");
		}
	}

	/**
	 * 释放资源
	 */
	protected void destroyInternal() throws LifecycleException {
		// The listener is removed first so that no refresh runs while shutting down, and a
		// provider is set DOWN before the client shuts down. Any failure is rethrown as a
		// LifecycleException.
		super.destroyInternal();
		try {
			if (eurekaClient != null) {
				eurekaClient.unregisterEventListener(eventListener);
				if ("provider".equals(registerUri.getProtocol())) {
					eurekaClient.setStatus(InstanceInfo.InstanceStatus.DOWN, eurekaClient.getApplicationInfoManager().getInfo());
				}

				eurekaClient.shutdown();
			}
			if (inetUtils != null) {
				inetUtils.close();
			}

			if (cachedMicroUris != null) {
				cachedMicroUris.clear();
			}

			if (cachedSystemUris != null) {
				cachedSystemUris.clear();
			}
		} catch (Throwable e) {
			throw new LifecycleException(e.getMessage(), e);
		}
	}

	/**
	 * 感知配置刷新
	 */
	public boolean isSinceModified(long timestamp) {
		// The comparison is strict: with lastModified 1000, a timestamp of 1000 gives false and
		// 999 gives true.
		return lastModified > timestamp;
	}

	/**
	 * 获取所有缓存的服务地址以及系统地址
	 */
	public Map<String, Set<URI>> getServices() {
		// Returns a new map holding the service and system entries; where a system code equals a
		// service key, the system entry wins. The sets are the cached ones, not copies, and
		// gateway entries are left out.
		Map<String, Set<URI>> uris = new HashMap<>(cachedMicroUris);
		uris.putAll(cachedSystemUris);
		return uris;
	}

	@Override
	protected void refreshKey(String path) {
	}

	/**
	 * 获取E0012.0.0_u 或者 E0012.*_u
	 */
	@Override
	protected void getInstances(String identify, String protocol, Set<URI> uris) {
		Identifys.fromEurekaIdentify(identify);
		// When any relevant set is already cached, the answer comes from the cache alone.
		// Otherwise the method first pulls from Eureka and then reads the cache. In both cases
		// only URIs whose name equals the protocol are added.
		if (cachedService(identify)) {
			uris.addAll(filter(getCachedService(identify), protocol));
		} else {
			refreshRightNow(identify, protocol);
			Set<URI> existedUris = getCachedService(identify);
			if (existedUris != null) {
				uris.addAll(filter(existedUris, protocol));
			}
		}

	}

	/**
	 * Gives same-package code, such as the health check handler registered in startInternal,
	 * access to the inherited health state.
	 */
	Health instanceHealth() {
		return health();
	}

	/**
	 * 生成本服务注册到Eureka所需的实例信息
	 * 
	 * @param registerUri
	 *            注册的Uri
	 * @param inetUtils
	 *            网络工具类
	 * @return 实例信息
	 */
	private static EurekaInstanceConfig fillInstanceConfig(URI registerUri, InetUtils inetUtils) {
		// Derives the application name from the system code and adds the URI name plus "_" in
		// front unless the name is http in any case; for example, name "abus" with system code
		// "S01" gives "abus_S01". The same value serves as app name and both virtual host names,
		// and the port is set as secure or non-secure according to useSSL.
		EurekaInstanceConfigBean instanceConfig = new EurekaInstanceConfigBean(inetUtils, registerUri.getHost());
		String appName = registerUri.getSystemCode();
		if (!registerUri.getName().equalsIgnoreCase("http")) {// 如果不是缺省协议，增加
			appName = registerUri.getName() + "_" + appName;
		}
		int port = registerUri.getPort();

		instanceConfig.setPreferIpAddress(true);
		instanceConfig.setAppname(appName);
		instanceConfig.setVirtualHostName(appName);
		instanceConfig.setSecureVirtualHostName(appName);
		if (registerUri.isUseSSL()) {
			instanceConfig.setSecurePort(port);// 应用实例安全端口号
			instanceConfig.setSecurePortEnabled(true);// 启用安全端口
		} else {
			instanceConfig.setNonSecurePort(port);
			instanceConfig.setNonSecurePortEnabled(true);
		}

		// 实例ID格式：主机名:应用名:端口
		instanceConfig.setInstanceId(instanceConfig.getHostName(false) + ":" + appName + ":" + port);

		instanceConfig.setHostname(registerUri.getHost());
		instanceConfig.setIpAddress(registerUri.getHost());

		// The metadata written here is what the cache code reads back: the esb.flag key marks the
		// instance as a system instance, and the host, port and name keys rebuild its URI.
		Map<String, String> metadataMap = instanceConfig.getMetadataMap();
		metadataMap.putAll(registerUri.toMap());
		metadataMap.put("afa.uri.protocol", registerUri.getProtocol());
		metadataMap.put("esb.flag", "esb");// value无意义
		metadataMap.put(Constants.PROTOCOL_HOST_KEY.name(), registerUri.getHost());
		metadataMap.put(Constants.PROTOCOL_PORT_KEY.name(), String.valueOf(registerUri.getPort()));
		metadataMap.put(Constants.PROTOCOL_NAME_KEY.name(), registerUri.getName());

		metadataMap.put("zone", registerUri.getZone());

		return instanceConfig;
	}

	private String getGatewayArea(String systemCode) {
		SystemBean systemBean = dataManager.getSystemBean(systemCode);
		// Reads the "area" parameter of the system's configuration and returns null when no system
		// bean is found.
		return systemBean == null ? null : systemBean.getParaments().get("area");
	}

	/**
	 * 判断订阅的服务是否已缓存，比如E0001.0.0_u 或者E0001.0.0_a 或者 BQRY.*_u 或者 BQRY.*_a
	 */
	private boolean cachedService(String identify) {
		// Returns true as soon as any of five cached sets is non-empty: the versioned service, the
		// unversioned service, the target system, this system's outgoing gateway area, or the
		// target system's incoming gateway area. A single cached gateway set is therefore enough
		// to skip the on-demand pull.
		String[] identifies = Identifys.fromIdentify(identify);
		String baseService = Identifys.toEurekaIdentify(identifies[0], identifies[1]);
		String genericService = Identifys.toEurekaIdentify(identifies[0], null);
		String outGoingSystemCode = registerUri.getSystemCode();
		String outGoingArea = getGatewayArea(outGoingSystemCode);
		Scenarios scenarios = dataManager.getScenarios(identify);
		String systemCode = scenarios == null ? null : scenarios.getSystemcode();
		String inGoingArea = getGatewayArea(systemCode);
		
		boolean existBaseService = cachedMicroUris.containsKey(baseService) && !cachedMicroUris.get(baseService).isEmpty();
		boolean existGenericService =  cachedMicroUris.containsKey(genericService) && !cachedMicroUris.get(genericService).isEmpty();
		boolean existSystem = systemCode != null && cachedSystemUris.containsKey(systemCode) && !cachedSystemUris.get(systemCode).isEmpty();
		boolean existOutGateway = false;
		if (StringUtils.isNotEmpty(outGoingArea)) {
			existOutGateway = cachedOutAreaUris.containsKey("OutGoing" + "_" + outGoingArea) && !cachedOutAreaUris.get("OutGoing" + "_" +outGoingArea).isEmpty();
		} 
		boolean existInGateway = false;
		if (StringUtils.isNotEmpty(inGoingArea)) {
			existInGateway = cachedInAreaUris.containsKey("InGoing" + "_" + inGoingArea) && !cachedInAreaUris.get("InGoing" +"_" + inGoingArea).isEmpty();
		}
		return existBaseService || existGenericService || existSystem || existOutGateway || existInGateway;
	}
	
	/**
	 * Called with the target system's area and adds the incoming gateway addresses for that area,
	 * if any are cached.
	 */
	private void collectUriSet4OutGateway(String inGoingArea, Set<URI> uris) {
		if (StringUtils.isNotEmpty(inGoingArea)) {
			Set<URI> inGatewayUris = cachedInAreaUris.get("InGoing" + "_" + inGoingArea);
			if (inGatewayUris != null) {
				uris.addAll(inGatewayUris);
			}
		}
	}

	/**
	 * Adds the target system's addresses only when the target system's area equals the area this
	 * incoming gateway serves. For example, a gateway for "A" forwards to a target in area "A",
	 * but a target in "B" adds nothing here.
	 */
	private void collectUriSet4InGateway(String inGoingArea, String targetSystemArea, String targetSystemCode,Set<URI> uris) {

		if (StringUtils.isNotEmpty(inGoingArea) && StringUtils.isNotEmpty(targetSystemCode)) {
			if (StringUtils.isNotEmpty(targetSystemArea) && targetSystemArea.equals(inGoingArea)) {
				Set<URI> urisWithSystem = cachedSystemUris.get(targetSystemCode);
				// 只转发到同组的生产者
				if (urisWithSystem != null) {
					uris.addAll(urisWithSystem);
				}
			}
		}

	}

	/**
	 * Called with this system's area as outGoingArea and the target's area as inGoingArea. For a
	 * gateway balancer with an area, target addresses are added when the target has no area or the
	 * same area; otherwise they are always added. Gateway addresses for both areas are then added
	 * when cached.
	 */
	private void collectUriSet4System(String currentSystemCode, String targetSystemCode, String outGoingArea,String inGoingArea,Set<URI> uris) {

		Set<URI> urisWithSystem = targetSystemCode == null ? null : cachedSystemUris.get(targetSystemCode);
		// 是否是网关转发
		if (StringUtils.isNotEmpty(outGoingArea) && "esbGateway".equals(registerUri.getParameter(Constants.PARAMETERS.LOADBALANCE_RULE_TYPE_KEY.key()))) {
			if (StringUtils.isEmpty(inGoingArea)) {
				// 网关在客户端，直接转发到下级所辖的服务提供者
				if (urisWithSystem != null) {
					uris.addAll(urisWithSystem);
				}
			} else {
				// 只转发到同组的生产者
				if (inGoingArea.equals(outGoingArea)) {
					if (urisWithSystem != null) {
						uris.addAll(urisWithSystem);
					}
				}
			}
		} else {
			// 普通消费者
			if (urisWithSystem != null) {
				uris.addAll(urisWithSystem);
			}
		}
		if (StringUtils.isNotEmpty(outGoingArea)) {
			Set<URI> outGatewayUris = cachedOutAreaUris.get("OutGoing" + "_" + outGoingArea);
			if (outGatewayUris != null) {
				uris.addAll(outGatewayUris);
			}
		}
		if (StringUtils.isNotEmpty(inGoingArea)) {
			Set<URI> inGatewayUris = cachedInAreaUris.get("InGoing" + "_" + inGoingArea);
			if (inGatewayUris != null) {
				uris.addAll(inGatewayUris);
			}
		}
	}

	/**
	 * 从缓存中根据订阅信息，获取URL
	 */
	private Set<URI> getCachedService(String identify) {
		String[] identifies = Identifys.fromIdentify(identify);
		String baseService = Identifys.toEurekaIdentify(identifies[0], identifies[1]);
		String genericService = Identifys.toEurekaIdentify(identifies[0], null);
		Scenarios scenarios = dataManager.getScenarios(identify);
		String currentSystemCode = registerUri.getSystemCode();
		String targetSystemCode = scenarios == null ? null : scenarios.getSystemcode();
		String currentSystemArea = getGatewayArea(currentSystemCode);
		String targetSystemArea = getGatewayArea(targetSystemCode);
		Set<URI> uris = new HashSet<>();
		// The versioned entry takes priority; the unversioned entry is read only when the
		// versioned key is absent, not when its set is empty.
		Set<URI> urisWithVersion = cachedMicroUris.get(baseService);
		if (urisWithVersion != null) {
			uris.addAll(urisWithVersion);
		} else {
			Set<URI> urisWithNoVersion = cachedMicroUris.get(genericService);
			if (urisWithNoVersion != null) {
				uris.addAll(urisWithNoVersion);
			}
		}

		// The role is found by substring in this system's code, and "OutGoing" is tested before
		// "InGoing".
		if (currentSystemCode.contains("OutGoing")) {
			collectUriSet4OutGateway(targetSystemArea,uris);
			return uris;
		}
		if (currentSystemCode.contains("InGoing")) {
			// The served area is the text after the last "_", so "InGoing_A" gives "A". A code
			// without "_" adds nothing, but the method still returns early.
			int splitIndex = currentSystemCode.lastIndexOf("_");
			if (splitIndex != -1) {
				String inGoingArea = currentSystemCode.substring(splitIndex + 1);
				if (StringUtils.isNotEmpty(inGoingArea)) {
					collectUriSet4InGateway(inGoingArea,targetSystemArea,targetSystemCode,uris);
				}
			}
			return uris;
		}
		collectUriSet4System(currentSystemCode, targetSystemCode ,currentSystemArea,targetSystemArea,uris);
		return uris;
	}

	/**
	 * Always returns a new set. Names are matched exactly and case-sensitively, and a blank
	 * protocol or an empty input gives an empty result.
	 */
	private Set<URI> filter(Set<URI> origin, String protocol) {
		Set<URI> uris = new HashSet<>();
		if (StringUtils.isBlank(protocol) || origin == null || origin.isEmpty()) {
			return uris;
		}
		for (URI uri : origin) {
			if (protocol.equals(uri.getName())) {
				uris.add(uri);
			}
		}
		return uris;
	}

	/**
	 * 从eureka获取网络路径，更新到缓存中
	 */
	private void refreshRightNow(String identify, String protocol) {
		// Makes up to four pulls: by service name, by the target system code, by this system's
		// outgoing gateway area, and by the target system's incoming gateway area. Each pull is
		// merged into its own cache, and a pull is skipped when its key or area is missing.
		String[] identifies = Identifys.fromIdentify(identify);
		Scenarios scenarios = dataManager.getScenarios(identify);
		String systemCode = scenarios == null ? null : scenarios.getSystemcode();
		String outGoingSystemCode = registerUri.getSystemCode();
		if (identifies != null && StringUtils.isNotEmpty(identifies[0])) {
			if (logger.isInfoEnabled()) {
				logger.info("pulling instanceInfos from eureka using service identify:" + identifies[0]);
			}
			List<InstanceInfo> instanceMicroInfos = readInfoFromEureka(identifies[0], protocol);
			// Each pull replaces only the keys it returns; entries for other identifies stay, and
			// an empty pull changes nothing.
			mergeLocalCache(cachedMicroInstanceInfos(instanceMicroInfos), cachedMicroUris);
		}
		// 拉取服务所在系统的实例信息
		if (StringUtils.isNotBlank(systemCode)) {
			if (logger.isInfoEnabled()) {
				logger.info("pulling instanceInfos from eureka using system identify:" + systemCode);
			}
			List<InstanceInfo> instanceSystemInfos = readInfoFromEureka(systemCode, protocol);
			// System pulls go through the system conversion, so only instances carrying esb.flag
			// are kept, keyed by the system code from their metadata.
			mergeLocalCache(cachedSystemInstanceInfos(instanceSystemInfos), cachedSystemUris);
		} else {
			if (logger.isInfoEnabled()) {
				logger.info("unable to locate systemCode for:" + identify);
			}
		}
		
		if (StringUtils.isNotBlank(outGoingSystemCode)) {
			SystemBean outGoingSystem = dataManager.getSystemBean(outGoingSystemCode);
			if (outGoingSystem != null) {
				String area = outGoingSystem.getParaments().get("area");
				if (StringUtils.isNotBlank(area)) {
					SystemBean bean = dataManager.getSystemBean(outGoingSystemCode);
					if (bean != null) {
						if (logger.isInfoEnabled()) {
							logger.info("pulling instanceInfos from eureka using outGoing gateway identify:" + "OutGoing" + "_" + area);
						}
						// Gateway pulls use the same system conversion, so the results are keyed
						// by the system code in each gateway's metadata.
						List<InstanceInfo> instanceOutGatewayInfos = readInfoFromEureka("OutGoing" + "_" + area, protocol);
						mergeLocalCache(cachedSystemInstanceInfos(instanceOutGatewayInfos), cachedOutAreaUris);
					}
				}
			} 
		}
		if (scenarios != null) {
			String inGoingSystemCode = scenarios.getSystemcode();
			if (StringUtils.isNotBlank(inGoingSystemCode)) {
				SystemBean inGoingSystem = dataManager.getSystemBean(inGoingSystemCode);
				if (dataManager.getSystemBean(inGoingSystemCode) != null) {
					if (inGoingSystem != null) {
						String area = inGoingSystem.getParaments().get("area");
						if (StringUtils.isNotBlank(area)) {
							if (logger.isInfoEnabled()) {
								logger.info("pulling instanceInfos from eureka using inGoing gateway identify:" + "InGoing" + "_" + area);
							}
							List<InstanceInfo> instanceOutGatewayInfos = readInfoFromEureka("InGoing" + "_" + area, protocol);
							mergeLocalCache(cachedSystemInstanceInfos(instanceOutGatewayInfos), cachedInAreaUris);
						}
					} 
				}
			}
		}
		
		// Set even when every pull came back empty, so isSinceModified reports a change after any
		// on-demand pull.
		lastModified = System.currentTimeMillis();
	}

	private List<InstanceInfo> readInfoFromEureka(String key, String protocol) {
		// This matches the registration naming in fillInstanceConfig: every protocol but http
		// prefixes its name and "_", so an "abus" pull looks up "abus_" plus the key.
		if (!"http".equalsIgnoreCase(protocol)) {
			key = protocol + "_" + key;
		}
		return eurekaClient.getInstanceInfoRightNow(key);
	}

	/**
	 * 从服务列表里解析出新的服务列表
	 */
	private void refresh() {
		// Rebuilds all four caches from the full registry, so entries added earlier by on-demand
		// pulls are dropped when they are no longer in it.
		Applications applications = eurekaClient.getApplications();
		if (applications == null) {
			return;
		}
		List<Application> registered = applications.getRegisteredApplications();
		List<InstanceInfo> microApps = new ArrayList<>();
		List<InstanceInfo> systemApps = new ArrayList<>();
		List<InstanceInfo> outAreaApps = new ArrayList<>();
		List<InstanceInfo> inAreaApps = new ArrayList<>();
		filterApps(registered, microApps, systemApps, outAreaApps,inAreaApps);
		Map<String, Set<URI>> microUris = new HashMap<>();
		Map<String, Set<URI>> systemUris = new HashMap<>();
		Map<String, Set<URI>> outAreaUris = new HashMap<>();
		Map<String, Set<URI>> inAreaUris = new HashMap<>();
		Map<String, Set<URI>> uris = cachedMicroInstanceInfos(microApps);
		// Each source map has distinct keys and each target starts empty, so this copy keeps the
		// sets themselves; the merge branch only matters when a key is already present.
		translateUris(uris, microUris);
		uris = cachedSystemInstanceInfos(systemApps);
		translateUris(uris, systemUris);
		uris = cachedSystemInstanceInfos(outAreaApps);
		translateUris(uris, outAreaUris);
		uris = cachedSystemInstanceInfos(inAreaApps);
		translateUris(uris, inAreaUris);
		// 缓存刷新
		refreshLocalCache(microUris, cachedMicroUris);
		refreshLocalCache(systemUris, cachedSystemUris);
		refreshLocalCache(outAreaUris, cachedOutAreaUris);
		refreshLocalCache(inAreaUris, cachedInAreaUris);
	}

	private void translateUris(Map<String, Set<URI>> uris, Map<String, Set<URI>> targetUris) {
		if (uris == null) {
			return;
		}
		for (Iterator<Map.Entry<String, Set<URI>>> it = uris.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Set<URI>> entry = it.next();
			String key = entry.getKey();
			if (targetUris.containsKey(key)) {
				targetUris.get(key).addAll(entry.getValue());
			} else {
				targetUris.put(key, entry.getValue());
			}
		}
	}

	/**
	 * 从服务列表里过滤出其中微服务实例以及系统的服务实例
	 */
	private void filterApps(List<Application> registered, List<InstanceInfo> microApps, List<InstanceInfo> systemApps,List<InstanceInfo> outAreaApps,List<InstanceInfo> inAreaApps) {
		for (Application app : registered) {
			for (InstanceInfo info : app.getInstances()) {
				String flag = info.getMetadata().get("esb.flag");// 作为系统的实例
				if (flag != null) {
					// Matches only the upper-case forms "OUTGOING" and "INGOING". OutGoing is
					// tested first, and a flagged instance matching neither counts as a plain
					// system.
					if(info.getAppName().contains("OutGoing".toUpperCase())){
						outAreaApps.add(info);
					} else if(info.getAppName().contains("InGoing".toUpperCase())){
						inAreaApps.add(info);
					}else {
						systemApps.add(info);
					}
				} else {
					microApps.add(info);
				}
			}
		}
	}

	/**
	 * 清空缓存uris，并且把新的uris放入缓存中
	 */
	private void refreshLocalCache(Map<String, Set<URI>> uris, ConcurrentMap<String, Set<URI>> reference) {
		// An empty or null input clears the cache, so a registry with no instances of a category
		// leaves that category empty.
		if (uris == null || uris.isEmpty()) {
			reference.clear();
			return;
		}
		reference.clear();
		for (Iterator<Map.Entry<String, Set<URI>>> it = uris.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Set<URI>> entry = it.next();
			reference.put(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * A null result from an empty pull leaves the cache unchanged, while an existing key has its
	 * whole set replaced rather than extended.
	 */
	private void mergeLocalCache(Map<String, Set<URI>> uris, ConcurrentMap<String, Set<URI>> reference) {
		if (uris != null) {
			reference.putAll(uris);
		}
	}

	/**
	 * 把获取到的eureka微服务实例元数据转换为ESB内部的URI地址
	 */
	private Map<String, Set<URI>> cachedMicroInstanceInfos(List<InstanceInfo> infos) {
		// Returns null for empty input. Instances that are not UP or that carry esb.flag are
		// skipped, so system instances never appear here.
		if (infos == null || infos.isEmpty()) {
			return null;
		}
		Map<String, Set<URI>> uris = new HashMap<>();
		for (InstanceInfo info : infos) {
			if (!info.getStatus().equals(InstanceInfo.InstanceStatus.UP)) {
				continue;
			}
			List<String> keys = new ArrayList<>();
			URI uri = null;
			Map<String, String> metadata = info.getMetadata();
			String flag = metadata.get("esb.flag");
			if (flag != null) {
				continue;
			}
			String protocol = metadata.get("afa.uri.protocol");
			// Instances registered through fillInstanceConfig are rebuilt from their metadata and
			// stored under two keys. Service "S" with version "1.0" goes under the identify for
			// "S" with "1.0" and under the one for "S" with "*". A missing or non-numeric port
			// value makes parseInt throw and ends the whole conversion.
			if (protocol != null) {
				String host = metadata.get(Constants.PROTOCOL_HOST_KEY.name());
				int port = Integer.parseInt(metadata.get(Constants.PROTOCOL_PORT_KEY.name()));
				String name = metadata.get(Constants.PROTOCOL_NAME_KEY.name());
				uri = new URI(protocol, name, host, port);
				uri.setAllParameters(metadata);
				uri.removeParameter("afa.uri.protocol");
				keys.add(Identifys.toEurekaIdentify(uri.getService(), uri.getVersion()));// 具体版本
				keys.add(Identifys.toEurekaIdentify(uri.getService(), "*"));// 模糊版本
			}
			// 兼容其它方式注册的服务
			else {
				// Other instances are keyed by their VIP address with no version, and the secure
				// port replaces the plain port when it is enabled.
				String serviceName = info.getVIPAddress();
				boolean useSsl = false;
				String ip = info.getIPAddr();
				int port = info.getPort();
				if (info.isPortEnabled(InstanceInfo.PortType.SECURE)) {
					port = info.getSecurePort();
					useSsl = true;
				}
				keys.add(Identifys.toEurekaIdentify(serviceName, null));
				uri = new URI("provider", "http", ip, port);

				uri.setAllParameters(metadata);
				// 应用名与某个场景的系统码一致时，标记为通用服务
				if (dataManager.allScenarios() != null) {
					for (Iterator<Scenarios> it = dataManager.allScenarios().values().iterator(); it.hasNext();) {
						Scenarios scenarios = it.next();
						if (info.getAppName().equals(scenarios.getSystemcode())) {
							uri.setParameter(Constants.COMMON_GENERIC_KEY, String.valueOf(true));
						}
					}
				}

				if (useSsl) {
					uri.setParameter(Constants.SSL_USABLE_KEY, "true");
				}
			}

			for (String key : keys) {
				Set<URI> newUris = uris.get(key);
				if (newUris == null) {
					uris.put(key, new HashSet<URI>());
					newUris = uris.get(key);
				}
				newUris.add(uri);
			}
		}
		return uris;
	}

	/**
	 * 把获取到的eureka系统元数据转换为ESB内部的URI地址
	 */
	private Map<String, Set<URI>> cachedSystemInstanceInfos(List<InstanceInfo> infos) {
		// Returns null for empty input. Only UP instances carrying esb.flag produce an entry,
		// keyed by the system code in their metadata, and the flag is removed from the URI
		// parameters.
		if (infos == null || infos.isEmpty()) {
			return null;
		}
		Map<String, Set<URI>> uris = new HashMap<>();
		for (InstanceInfo info : infos) {
			if (!info.getStatus().equals(InstanceInfo.InstanceStatus.UP)) {
				continue;
			}
			List<String> keys = new ArrayList<>();
			URI uri = null;
			Map<String, String> metadata = info.getMetadata();
			String flag = metadata.get("esb.flag");
			if (flag != null) {
				String host = metadata.get(Constants.PROTOCOL_HOST_KEY.name());
				int port = Integer.parseInt(metadata.get(Constants.PROTOCOL_PORT_KEY.name()));
				String name = metadata.get(Constants.PROTOCOL_NAME_KEY.name());
				uri = new URI("provider", name, host, port);
				uri.setAllParameters(metadata);
				uri.removeParameter("esb.flag");
				keys.add(uri.getSystemCode());
			}

			for (String key : keys) {
				Set<URI> newUris = uris.get(key);
				if (newUris == null) {
					uris.put(key, new HashSet<URI>());
					newUris = uris.get(key);
				}
				newUris.add(uri);
			}
		}
		return uris;
	}

	/**
	 * Eureka 客户端事件监听，缓存刷新后，重新更新本地缓存
	 *
	 */
	private class EventListener implements EurekaEventListener {

		@Override
		public void onEvent(EurekaEvent event) {
			// Other event types are ignored. After the rebuild, lastModified takes the event's
			// timestamp, which replaces any clock value set by an on-demand pull.
			if (event instanceof CacheRefreshedEvent) {
				refresh();
				lastModified = ((CacheRefreshedEvent) event).getTimestamp();
				if (logger.isDebugEnabled()) {
					logger.debug("Refresh eureka local cached service message successfully!");
				}

				// 通知本系统当前的实例列表
				Set<URI> uris = cachedSystemUris.get(registerUri.getSystemCode());
				if (uris != null && uris.size() > 0) {
					List<String> uriStrings = new ArrayList<>();
					for (URI uri : uris) {
						uriStrings.add(uri.toNodeContextString());
					}
					List<NotifyBean> beans = new ArrayList<>();
					NotifyBean bean = new NotifyBean("provider", registerUri.getSystemCode(), uriStrings);
					beans.add(bean);
					dataManager.dataReceived(beans);
				}
			}
		}
	}
}
