package cn.com.drabevia.asdk.registry.eureka;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.RegistryException;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.core.registry.health.HealthIndicator;
import cn.com.drabevia.asdk.registry.AbstractDiscovery;
import cn.com.drabevia.asdk.registry.AbstractRegistry;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * <p>Provides a Eureka registry implementation.</p>
 *
 * <p>Publish a service to Eureka: service whose protocol is "provider".</p>
 *
 * <p>Subscribe a service from Eureka: service whose protocol is "consumer".</p>
 */
public class EurekaRegistry extends AbstractRegistry {

  /** 日志打印 */
  private static final Logger logger = LoggerFactory.getLogger(EurekaRegistry.class);

  /** eureka客户端 */
  private final ConcurrentMap<URI, EurekaDiscovery> discoveries = new ConcurrentHashMap<>();

  /**
   * Builds a Eureka registry.
   *
   * @param registryUri eureka registry uri
   */
  public EurekaRegistry(URI registryUri) {
    super(registryUri);
  }

  @Override
  protected AbstractDiscovery doRegister(URI uri, HealthIndicator healthIndicator)
      throws RegistryException {
    // Every registered URI gets its own discovery and its own Eureka client.
    EurekaDiscovery discovery = new EurekaDiscovery(getRegistryUrl(), uri, healthIndicator);

    try {
      // Start service exposure
      discovery.start();

      // Put to discovery list
      EurekaDiscovery oldDiscovery = discoveries.put(uri, discovery);

      try {
        // Destroy the old EurekaDiscovery if It's exists
        if (oldDiscovery != null) {
          oldDiscovery.destroy();
        }
      } catch (LifecycleException e) {
        if (logger.isErrorEnabled()) {
          logger.error(
              "Failed to destory the old eureka discovery[URI={}], caused by {}",
              uri.toString(),
              e);
        }
        // ignore
      }

      return discovery;
    } catch (LifecycleException e) {
      // A discovery that failed to start is destroyed so a half-started client is released. The
      // start failure is then rethrown as RegistryException.
      try {
        // Destroy if failed.
        discovery.destroy();
      } catch (LifecycleException e1) {
        // Ignore the exception
        logger.error("Failed to start eureka registry client", e1);
      }

      throw new RegistryException(e.getMessage(), e);
    }
  }

  private String getRegistryUrl() {
    URI registerUri = uri();
    StringBuilder builder = new StringBuilder();
    builder.append("http://");
    builder.append(registerUri.getRegistryAddress());
    builder.append(":");
    builder.append(registerUri.getRegistryPort());
    builder.append("/eureka");
    builder.append("/"); // 需要设置, 否则注册时会报错误
    // 获取其他地址
    String otherUris = registerUri.getRegistryBackAddress();
    if (StringUtils.isNotBlank(otherUris)) {
      String[] otherUriSplits = otherUris.split(","); // 203.0.113.1:8888,203.0.113.2:8888
      if (otherUriSplits != null && otherUriSplits.length > 0) {
        for (String otherUriSplit : otherUriSplits) {
          wrapRegistryUrl(builder, otherUriSplit);
        }
      }
    }

    return builder.toString();
  }

  /**
   * 如 http://127.0.0.1:8000/eureka/,http://127.0.0.1:8001/eureka/
   *
   * @param builder registry url builder
   * @param uri backup address as host:port
   */
  private void wrapRegistryUrl(StringBuilder builder, String uri) {
    // Entries without ':' are skipped. Only the first two parts are used, so anything after a
    // second ':' is dropped.
    String[] splits = uri.split(":");
    if (splits == null || splits.length < 2) {
      return;
    }

    builder.append(",http://");
    builder.append(splits[0]).append(":").append(splits[1]).append("/eureka");
    builder.append("/"); // 需要设置,否则注册时报错
  }

  @Override
  protected void doUnregister(URI uri) throws RegistryException {
    try {
      // The discovery leaves the map before destroy runs. An unknown URI is a no-op.
      EurekaDiscovery discovery = discoveries.remove(uri);
      if (discovery != null) {
        discovery.destroy();
      }
    } catch (LifecycleException e) {
      throw new RegistryException(e.getMessage(), e);
    }
  }
}
