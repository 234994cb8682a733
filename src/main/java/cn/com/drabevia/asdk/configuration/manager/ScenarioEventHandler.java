package cn.com.drabevia.asdk.configuration.manager;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Values are keyed by service code and version plus scenario code and version.
 */
@ThreadSafe
public interface ScenarioEventHandler extends EventHandler {

  /**
   * 返回缓存值
   * 
   * @param serviceCode
   * @param serviceVersion
   * @param scenarioCode
   * @param scenarioVersion
   */
  <T> T get(String serviceCode, String serviceVersion, String scenarioCode,
      String scenarioVersion);

}
