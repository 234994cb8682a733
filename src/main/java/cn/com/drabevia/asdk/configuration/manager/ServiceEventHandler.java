/*
 * Handler contract whose typed lookup is keyed by service code and version.
 */
package cn.com.drabevia.asdk.configuration.manager;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public interface ServiceEventHandler extends EventHandler {

  <T> T get(String serviceCode, String serviceVersion);

}
