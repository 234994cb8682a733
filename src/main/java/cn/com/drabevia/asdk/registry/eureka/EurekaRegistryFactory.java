package cn.com.drabevia.asdk.registry.eureka;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.core.registry.Registry;
import cn.com.drabevia.asdk.registry.AbstractRegistryFactory;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.io.IOException;

/**
 * Factory of {@link EurekaRegistry} with {@link Registry}.
 */
public class EurekaRegistryFactory extends AbstractRegistryFactory {

  /** 日志打印 */
  private static final Logger logger = LoggerFactory.getLogger(EurekaRegistryFactory.class);

  /**
   * Destroy the registry client.
   *
   * @param registry registry client
   */
  @Override
  protected void destoryClient(Registry registry) {

    try {
      // IOException from close is logged and swallowed, so destroying a client never propagates an
      // IO failure.
      registry.close();
    } catch (IOException e) {
      if (logger.isErrorEnabled()) {
        logger.error("Failed to destroy registry client", e); // ignore
      }
    }
  }

  /**
   * Create the eureka registry client with uri.
   *
   * @param url registry url
   * @return eureka registry instance
   */
  @Override
  protected Registry createClient(URI url) throws Exception {
    EurekaRegistry registry = new EurekaRegistry(url);
    // Callers receive a registry that has already been started.
    registry.start();
    return registry;
  }
}
