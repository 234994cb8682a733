package cn.com.drabevia.asdk.core.monitor;

import java.util.List;

/**
 * <p>A composite {@link Monitor} allows you to take a series of monitors and treat them as a
 * unified whole.</p>
 *
 */
public interface CompositeMonitor<T> extends Monitor<T> {

  /**
   * Returns the list of inner monitors that are part of this composite.
   */
  List<Monitor<?>> getMonitors();
}
