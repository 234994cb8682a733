package cn.com.drabevia.asdk.configuration.manager;

import cn.com.drabevia.asdk.core.configuration.NotifyBean;
import cn.com.drabevia.asdk.core.remoting.Event;

/**
 * 每个配置事件处理器
 */
public interface EventHandler {

  /**
   * 刷新缓存
   * 
   * @param notify
   * @param event
   * @return
   */
  boolean refresh(NotifyBean notify, Event event);

}
