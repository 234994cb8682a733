/*
 * Keeps a Eureka client for one URI and a local cache of discovered service URIs. For a "provider"
 * URI the instance is registered with the Eureka server and set UP; for a "consumer" URI the
 * client only reads the registry. The cache, cachedUris, is keyed by a Eureka identify that
 * carries the protocol unless it is http. It is filled by the EventListener, which runs refresh
 * over all applications on each CacheRefreshedEvent, and on demand by getInstances through
 * refreshRightNow when a key is missing. lastModified records the latest fill, so isSinceModified
 * can tell callers to reread getServices.
 */
package cn.com.drabevia.asdk.registry.eureka;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;
import cn.com.drabevia.asdk.common.registry.Identifys;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.core.registry.DiscoveryClient;
import cn.com.drabevia.asdk.core.registry.health.Health;
import cn.com.drabevia.asdk.core.registry.health.HealthIndicator;
import cn.com.drabevia.asdk.registry.AbstractDiscovery;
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
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Eureka服务发现
 */
public class EurekaDiscovery extends AbstractDiscovery implements DiscoveryClient {

  /** 日志打印 */
  private static final Logger logger = LoggerFactory.getLogger(EurekaDiscovery.class);

  /** eureka client */
  private CloudEurekaClient eurekaClient;

  /** inet utils */
  private InetUtils inetUtils;

  /** 实例信息工厂 */
  private InstanceInfoFactory instanceInfoFactory;

  /** eureka事件监听 */
  private EurekaEventListener eventListener;

  /** 刷新时间 */
  private long lastModified;

  /** eureka server集群地址 */
  private final String serviceUrl;

  /** eureka本地缓存 */
  private ConcurrentMap<String, Set<URI>> cachedUris = new ConcurrentHashMap<>();

  /**
   * Builds a eureka discovery client.
   *
   * @param serviceUrl eureka server urls
   * @param uri register uri
   * @param healthIndicator health indicator
   */
  public EurekaDiscovery(String serviceUrl, URI uri, HealthIndicator healthIndicator) {
    super(uri, healthIndicator);
    this.serviceUrl = serviceUrl;
  }

  /**
   * Builds a eureka discovery client without health indicator.
   *
   * @param serviceUrl eureka server urls
   * @param uri register uri
   */
  public EurekaDiscovery(String serviceUrl, URI uri) {
    // With a null health indicator, startInternal registers no health check handler for a
    // provider.
    super(uri, null);
    this.serviceUrl = serviceUrl;
  }

  @Override
  protected void initInternal() throws LifecycleException {
    super.initInternal();

    // startInternal uses these helpers and the listener, so initInternal must run before it.
    this.inetUtils = new InetUtils(new InetUtilsProperties());
    this.instanceInfoFactory = new InstanceInfoFactory();
    this.eventListener = new EventListener();
  }

  @Override
  protected void startInternal() throws LifecycleException {
    super.startInternal();

    InstanceInfo instanceInfo = null;
    ApplicationInfoManager applicationInfoManager = null;
    EurekaClientConfigBean clientConfig = new EurekaClientConfigBean();
    String registryUrl = this.serviceUrl;
    // With a null serviceUrl, the client config keeps its own default service URL.
    if (registryUrl != null) {
      clientConfig.setServiceUrl(registryUrl);
    }

    AbstractDiscoveryClientOptionalArgs<Object> discoveryClientOptionalArgs = null;
    // A provider builds its instance from registerUri, so the app name, ports and metadata written
    // by fillInstanceConfig are what other clients later read back in cachedInstanceInfos.
    if ("provider".equals(this.registerUri.getProtocol())) {

      EurekaInstanceConfig instanceConfig = fillInstanceConfig(registerUri, inetUtils);
      instanceInfo = instanceInfoFactory.create(instanceConfig);
      applicationInfoManager = new ApplicationInfoManager(instanceConfig, instanceInfo);
    } else if ("consumer".equals(this.registerUri.getProtocol())) {
      // A consumer does not register with the server; a default data-center instance is still
      // built because the client needs an ApplicationInfoManager.
      clientConfig.setRegisterWithEureka(false);
      EurekaInstanceConfig instanceConfig = new MyDataCenterInstanceConfig();
      instanceInfo = new EurekaConfigBasedInstanceInfoProvider(instanceConfig).get();
      applicationInfoManager = new ApplicationInfoManager(instanceConfig, instanceInfo);
    }
    // Start eureka client
    this.eurekaClient =
        new CloudEurekaClient(applicationInfoManager, clientConfig, discoveryClientOptionalArgs);

    // Register event listener
    this.eurekaClient.registerEventListener(this.eventListener);

    // DOWN => UP
    if ("provider".equals(this.registerUri.getProtocol())) {
      // Register health check handler
      if (this.healthIndicator != null) {
        // The handler is given this discovery, so it can reach instanceHealth.
        eurekaClient.registerHealthCheck(new DefaultHealthCheckHandler(this));
      }
      // The instance is registered first, then switched to UP both on the local InstanceInfo and
      // through the client.
      this.eurekaClient.registryRightNow(); // register right now
      instanceInfo.setStatus(InstanceInfo.InstanceStatus.UP);
      this.eurekaClient.setStatus(InstanceInfo.InstanceStatus.UP, instanceInfo);
    }

    if (logger.isInfoEnabled()) {
      logger.info(
          "Start eureka registy client to Eureka Server["
              + registryUrl
              + "] successfully");
    }
  }

  @Override
  protected void destroyInternal() throws LifecycleException {
    // eurekaClient is null when startInternal never ran or failed before the client was built,
    // hence the check below.
    super.destroyInternal();
    try {
      if (this.eurekaClient != null) {
        // Unregister event listener
        eurekaClient.unregisterEventListener(this.eventListener);

        // Only a provider marks itself DOWN before shutdown, because only a provider registered
        // itself.
        if ("provider".equals(this.registerUri.getProtocol())) {
          // UP => DOWN
          eurekaClient.setStatus(
              InstanceInfo.InstanceStatus.DOWN, eurekaClient.getApplicationInfoManager().getInfo());
        }

        // Shutdown
        eurekaClient.shutdown();
      }

      if (this.inetUtils != null) {
        // close inetUtils
        this.inetUtils.close();
      }
      if (this.cachedUris != null) {
        cachedUris.clear();
      }
    } catch (Throwable e) {
      // Any Throwable, runtime errors included, reaches callers as a LifecycleException.
      throw new LifecycleException(e.getMessage(), e);
    }
  }

  @Override
  public boolean isSinceModified(long timestamp) {
    // The comparison is strict: with lastModified 1000, a timestamp of 1000 gives false and 999
    // gives true.
    return this.lastModified > timestamp;
  }

  @Override
  public Map<String, Set<URI>> getServices() {
    // Builds a fresh map, so callers never hold the live cache.
    HashMap<String, Set<URI>> cacheUri = new HashMap<String, Set<URI>>(this.cachedUris.size());
    Iterator<Map.Entry<String, Set<URI>>> iterator = cachedUris.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, Set<URI>> entry = iterator.next();
      if (null == entry.getValue() || entry.getValue().isEmpty()) {
        continue;
      }
      // The protocol comes from the first URI's name. Every URI under one key shares that name,
      // because the key was built from it.
      String protocol = entry.getValue().iterator().next().getName();
      // Http keys are kept as they are. Other keys lose every occurrence of the protocol identify,
      // so the same service under several protocols collapses onto one key.
      String identifyKey =
          protocol.toLowerCase().equals("http")
              ? entry.getKey()
              : entry.getKey().replace(Identifys.toProtocolIdentify(protocol), "");

      // Keys that collapse onto the same identify are merged into one set.
      if (Optional.ofNullable(cacheUri.get(identifyKey)).isPresent()) {
        cacheUri.get(identifyKey).addAll(entry.getValue());
      } else {
        // Copied into a new set, so the addAll above never changes a set still held in cachedUris.
        cacheUri.put(identifyKey, new HashSet<URI>(entry.getValue()));
      }
    }
    return cacheUri;
  }

  /**
   * Does nothing here; the cache is refreshed by the event listener and by getInstances.
   */
  @Override
  protected void refreshKey(String path) {}

  @Override
  protected void getInstances(String indentify, String protocol, Set<URI> uris) {
    // params[0] is the service name and params[1] the version, as passed to getCacheUriKey below.
    String[] params = Identifys.fromEurekaIdentify(indentify);

    // On a cache hit the server is not asked.
    if (cachedService(protocol, params[0], params[1])) {
      // 从缓存中获取
      uris.addAll(getCachedService(getCacheUriKey(protocol, params[0], params[1])));
    } else {
      // On a miss the server is asked for one application. Http uses the bare service name; others
      // use protocol_service, matching the app name built in fillInstanceConfig.
      if ("http".equalsIgnoreCase(protocol)) {
        refreshRightNow(params[0]);
      } else {
        // refresh indentify serves
        refreshRightNow(protocol + "_" + params[0]);
      }
      // 判断是否有值
      Set<URI> existedUris = getCachedService(getCacheUriKey(protocol, params[0], params[1]));
      if (existedUris != null) {
        uris.addAll(existedUris);
      }
    }
  }

  /**
   * Get instance health.
   *
   * @return Health
   */
  Health instanceHealth() {
    // Gives package code access to the inherited health() result.
    return health();
  }

  /**
   * Create instance config for eureka.
   *
   * @param registerUri registry uri
   * @param inetUtils ip tools
   * @return instance config for eureka
   */
  private static EurekaInstanceConfig fillInstanceConfig(URI registerUri, InetUtils inetUtils) {
    EurekaInstanceConfigBean instanceConfig =
        new EurekaInstanceConfigBean(inetUtils, registerUri.getHost());

    // The app name carries the URI name as a prefix unless that name is http, e.g. name "rpc" and
    // service "Order" give "rpc_Order", while http gives "Order".
    String appName = registerUri.getService();
    if (!registerUri.getName().equalsIgnoreCase("http")) {
      appName = registerUri.getName() + "_" + appName;
    }
    int port = registerUri.getPort();
    instanceConfig.setPreferIpAddress(true);
    instanceConfig.setAppname(appName);
    instanceConfig.setVirtualHostName(appName);

    instanceConfig.setSecureVirtualHostName(appName);
    // Only one port is enabled, picked by the SSL flag.
    if (registerUri.isUseSSL()) {
      instanceConfig.setSecurePort(port);
      instanceConfig.setSecurePortEnabled(true);
    } else {
      instanceConfig.setNonSecurePort(port);
      instanceConfig.setNonSecurePortEnabled(true);
    }

    // The instance id joins host name, app name and port, e.g. "host1:rpc_Order:8080", so two
    // instances differ when any of the three differs.
    instanceConfig.setInstanceId(instanceConfig.getHostName(false) + ":" + appName + ":" + port);
    instanceConfig.setHostname(registerUri.getHost());
    instanceConfig.setIpAddress(registerUri.getHost());

    Map<String, String> metadataMap = instanceConfig.getMetadataMap();
    // The full URI goes into metadata along with the protocol, host, port and name keys.
    // cachedInstanceInfos rebuilds the URI from these same keys, so both sides must keep them in
    // step.
    metadataMap.putAll(registerUri.toMap());
    metadataMap.put("afa.uri.protocol", registerUri.getProtocol());
    metadataMap.put(Constants.PROTOCOL_HOST_KEY.name(), registerUri.getHost());
    metadataMap.put(Constants.PROTOCOL_PORT_KEY.name(), String.valueOf(registerUri.getPort()));
    metadataMap.put(Constants.PROTOCOL_NAME_KEY.name(), registerUri.getName());
    metadataMap.put("zone", registerUri.getZone());

    return instanceConfig;
  }

  private boolean cachedService(String protocol, String serviceName, String serviceVersion) {
    String identity = getCacheUriKey(protocol, serviceName, serviceVersion);

    Set<URI> cached = this.cachedUris.get(identity);
    // An empty set counts as not cached, so getInstances asks the server again.
    return cached != null && !cached.isEmpty();
  }

  private String getCacheUriKey(String protocol, String serviceName, String serviceVersion) {
    String identity = null;
    // Http keys leave out the protocol part; every other protocol is added as a protocol identify.
    if ("http".equalsIgnoreCase(protocol)) {
      identity = Identifys.toEurekaIdentify(serviceName, serviceVersion);
    } else {
      identity =
          Identifys.toEurekaIdentify(
              Identifys.toProtocolIdentify(protocol), serviceName, serviceVersion);
    }
    return identity;
  }

  /**
   * Always returns a new set, empty when the key is absent, so callers can add to it freely.
   */
  private Set<URI> getCachedService(String identity) {
    Set<URI> uris = new HashSet<>();

    Set<URI> urisWithVersion = this.cachedUris.get(identity);
    if (urisWithVersion != null) {
      uris.addAll(urisWithVersion);
    }
    return uris;
  }

  private Set<URI> filter(Set<URI> origin, String protocol) {
    Set<URI> uris = new HashSet<>();

    // A blank protocol or a null or empty origin gives an empty set; matching against
    // uri.getName() is case-sensitive.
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

  /** refresh right now : local cached to eureka server which holds service list. */
  private void refreshRightNow(String serviceName) {
    // Asks the server directly for the named application rather than reading the client's periodic
    // local copy.
    List<InstanceInfo> instanceInfos = eurekaClient.getInstanceInfoRightNow(serviceName);
    Map<String, Set<URI>> uris = cachedInstanceInfos(instanceInfos);
    // Keys the server did not return stay in the cache as they were. A null or empty result
    // changes nothing, but lastModified still moves to now.
    refreshLocalCache(uris);
    this.lastModified = System.currentTimeMillis();
  }

  /** refresh local cached to eureka server which holds service list. */
  private void refresh() {
    // Reads the client's local copy of the registry; when it is null, the cache and lastModified
    // are left unchanged by refresh.
    Applications applications = eurekaClient.getApplications();
    if (applications == null) {
      return;
    }
    List<Application> registered = applications.getRegisteredApplications();
    Map<String, Set<URI>> allUris = new HashMap<>();
    // 缓存内容
    for (Application app : registered) {
      Map<String, Set<URI>> uris = cachedInstanceInfos(app.getInstances());
      // Null or empty means the app has no UP instances. All cache keys whose lower-cased form
      // starts with its lower-cased name are removed, which is a prefix match.
      if (uris == null || uris.isEmpty()) { // if instances is empty then clear cache with this service
        clearCache(app);
        continue;
      }

      for (Iterator<Map.Entry<String, Set<URI>>> it = uris.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry<String, Set<URI>> entry = it.next();
        String key = entry.getKey();
        // Two applications can yield the same key, so their sets are merged rather than replaced.
        if (allUris.containsKey(key)) {
          allUris.get(key).addAll(entry.getValue());
        } else {
          allUris.put(key, entry.getValue());
        }
      }
    }
    // 保存到本地
    refreshLocalCache(allUris);
  }

  /** clear cached when instances is empty for serviceName. */
  private void clearCache(Application app) {
    String serviceKey = app.getName().toLowerCase();
    for (Iterator<Map.Entry<String, Set<URI>>> iterator = cachedUris.entrySet().iterator();
        iterator.hasNext(); ) {
      Map.Entry<String, Set<URI>> service = iterator.next();
      if (service.getKey().toLowerCase().startsWith(serviceKey)) {
        // Removing through the iterator of a ConcurrentHashMap view removes the entry from the
        // map, and this is allowed while iterating.
        iterator.remove();
      }
    }
  }

  /** update cached service list. */
  private void refreshLocalCache(Map<String, Set<URI>> uris) {
    if (uris == null || uris.isEmpty()) {
      return;
    }
    for (Iterator<Map.Entry<String, Set<URI>>> it = uris.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry<String, Set<URI>> entry = it.next();
      // Each key's whole set is replaced, not merged with what was cached.
      this.cachedUris.put(entry.getKey(), entry.getValue());
    }
  }

  private Map<String, Set<URI>> cachedInstanceInfos(List<InstanceInfo> infos) {
    // Null signals "no instances". If every instance is not UP, the result is an empty map, which
    // refresh treats the same way and clears the cache.
    if (infos == null || infos.isEmpty()) {
      return null;
    }
    Map<String, Set<URI>> uris = new HashMap<>();
    for (InstanceInfo info : infos) {
      // Instances in any status other than UP are skipped.
      if (!info.getStatus().equals(InstanceInfo.InstanceStatus.UP)) { // ignore unavailable status
        continue;
      }
      List<String> keys = new ArrayList<>();
      URI uri = null;
      Map<String, String> metadata = info.getMetadata();
      // The protocol key is present only for instances registered through fillInstanceConfig, so
      // the URI can be rebuilt from metadata.
      String protocol = metadata.get("afa.uri.protocol");
      if (protocol != null) {
        String host = metadata.get(Constants.PROTOCOL_HOST_KEY.name());
        // A missing or non-numeric port value makes parseInt throw, and the exception leaves this
        // method.
        int port = Integer.parseInt(metadata.get(Constants.PROTOCOL_PORT_KEY.name()));
        String name = metadata.get(Constants.PROTOCOL_NAME_KEY.name());
        uri = new URI(protocol, name, host, port);
        uri.setAllParameters(metadata);
        uri.removeParameter("afa.uri.protocol");
        // Each instance is filed under its exact version and under "*", so a lookup by either
        // version form finds it.
        keys.add(getCacheUriKey(name, uri.getService(), uri.getVersion()));
        keys.add(getCacheUriKey(name, uri.getService(), "*"));
      } else { // 老版本provider
        // 兼容老版本provider协议（afa-provider协议）
        String serviceName = info.getVIPAddress();
        boolean useSsl = false;

        String ip = info.getIPAddr();
        int port = info.getPort();
        // When the secure port is enabled it wins over the plain port, and the URI is marked SSL
        // below.
        if (info.isPortEnabled(InstanceInfo.PortType.SECURE)) {
          port = info.getSecurePort();
          useSsl = true;
        }

        // Legacy instances are filed under their VIP address with no version.
        keys.add(Identifys.toEurekaIdentify(serviceName, null));

        // Legacy URIs use protocol "provider" and name "http", so getServices keeps their key
        // unchanged.
        uri = new URI("provider", "http", ip, port);
        uri.setAllParameters(metadata);

        if (useSsl) {
          uri.setParameter(Constants.SSL_USABLE_KEY, "true");
        }
      }

      // The same URI object goes into the set of each key.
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
   * Eureka监听事件
   *
   */
  private class EventListener implements EurekaEventListener {

    @Override
    public void onEvent(EurekaEvent event) {
      // Only CacheRefreshedEvent is handled; all other events are ignored.
      if (event instanceof CacheRefreshedEvent) {
        refresh();
        // lastModified takes the event's own timestamp after the cache is rebuilt, not the current
        // time.
        lastModified = ((CacheRefreshedEvent) event).getTimestamp();
        if (logger.isDebugEnabled()) {
          logger.debug("Refresh eureka local cached service message successfully!");
        }
      }
    }
  }
}
