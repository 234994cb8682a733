/*
 * Base for handlers: it gives each a logger named after its concrete class and a code/version
 * service key, so ORD and 1.0 become ORD/1.0.
 */
package cn.com.drabevia.asdk.configuration.manager.handlers;

import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

public abstract class SupportHandler {

  protected Logger logger = LoggerFactory.getLogger(getClass());

  protected String toService(String serviceCode, String serviceVersion) {
    return serviceCode + '/' + serviceVersion;
  }

}
