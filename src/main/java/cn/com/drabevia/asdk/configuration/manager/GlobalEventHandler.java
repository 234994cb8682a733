/*
 * Handler contract for global events; its typed get takes no lookup key.
 */
package cn.com.drabevia.asdk.configuration.manager;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public interface GlobalEventHandler extends EventHandler {

    <T> T get();

}
