/*
 * Handler contract whose typed lookup is keyed by a system code alone.
 */
package cn.com.drabevia.asdk.configuration.manager;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public interface SystemEventHandler extends EventHandler {

     <T> T get(String systemCode);

}
