/*
 * Keeps the latest monitor settings per system, per service or globally; they are parsed from
 * notifications and read back by a prebuilt key.
 */
package cn.com.drabevia.asdk.configuration.manager.handlers;

import cn.com.drabevia.asdk.configuration.manager.SingleKeyEventHandler;
import cn.com.drabevia.asdk.core.configuration.NotifyBean;
import cn.com.drabevia.asdk.core.configuration.bean.MonitorBean;
import cn.com.drabevia.asdk.core.remoting.Event;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class MonitorEventHandler extends SupportHandler implements SingleKeyEventHandler {

  private final ConcurrentMap<String, MonitorBean> monitorCache =
      new ConcurrentHashMap<String, MonitorBean>();


  /**
   * Callers must build the key with the same MonitorBean helper that toKey uses, or the lookup
   * misses and returns null.
   */
  @Override
  public <T> T get(String key) {
    return (T) monitorCache.get(key);
  }


  @Override
  public boolean refresh(NotifyBean notify, Event event) {
    String key = toKey(notify, event);
    List<String> uris = notify.getUris();
    // A null or empty URI list clears the entry for this key and still counts as a successful
    // refresh.
    if (uris == null || uris.isEmpty()) {
      monitorCache.remove(key);
      return true;
    }
    // Only the last URI is parsed, so with several entries the last one wins. A null parse result
    // fails the refresh and leaves the previous value cached.
    MonitorBean monitor = MonitorBean.valueOf(uris.get(uris.size() - 1));
    if (monitor == null) return false;
    monitorCache.put(key, monitor);
    return true;
  }


  private String toKey(NotifyBean notify, Event event) {
    switch (event) {
      case SYSTEM_MONITOR:
        return MonitorBean.toSystemKey(notify.getSystemCode());

      case SERVICE_MONITOR:
      case MONITOR:
        return MonitorBean.toServiceKey(notify.getServicecode(), notify.getServiceVersion());

      // Any event other than the three named ones, GLOBE_MONITOR included, maps to the single
      // global key.
      default: // GLOBE_MONITOR:
        return MonitorBean.toGlobalKey();
    }
  }

}
