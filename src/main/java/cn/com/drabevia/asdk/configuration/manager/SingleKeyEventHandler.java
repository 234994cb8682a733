/*
 * Handler contract whose typed lookup takes one prebuilt string key.
 */
package cn.com.drabevia.asdk.configuration.manager;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public interface SingleKeyEventHandler extends EventHandler {

  <T> T get(String key);

}
