/*
 * Keeps static flow-control state for the process. Scenario services are cached in a concurrent
 * map and created on first request. Group and channel services are built fresh for each request. A
 * shared provider count starts at 1.
 */
package cn.com.drabevia.asdk.remoting.filter;

import cn.com.drabevia.asdk.remoting.flowconctrol.ChannelFlowctrlService;
import cn.com.drabevia.asdk.remoting.flowconctrol.GroupFlowctrlService;
import cn.com.drabevia.asdk.remoting.flowconctrol.ScenariosFlowctrlService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class FlowctrlFilterManager {
  /**
   * 保存全局的场景流控服务信息
   */
  private static Map<String, ScenariosFlowctrlService> scenarios =
      new ConcurrentHashMap<String, ScenariosFlowctrlService>();

  /**
   * 提供者总数
   */
  private static AtomicInteger providers = new AtomicInteger(1);


  /**
   * 获取提供者总数
   */
  public static AtomicInteger getProviders() {
    // Returns the shared counter object itself, so changes made through it are seen by every
    // caller.
    return providers;
  }

  /**
   * 设置提供者总数，更新此数值
   */
  public static void setProviders(int counts) {
    providers.set(counts);
  }

  public static void saveScenariosFlowctrlService(String scenario,
      ScenariosFlowctrlService scenariosFlowctrlService) {
    scenarios.put(scenario, scenariosFlowctrlService);
  }

  // 需要加锁，静态的
  public static synchronized ScenariosFlowctrlService gainScenariosFlowctrlService(String scenario) {
    // The class-level lock makes the lookup and the insert one step, so two threads cannot create
    // separate services for the same scenario.
    if (scenario == null) {
      return null;
    }

    ScenariosFlowctrlService sfs = scenarios.get(scenario);

    if (sfs == null) {
      sfs = new ScenariosFlowctrlService(scenario);
      scenarios.put(scenario, sfs);
    }

    return sfs;
  }

  // 需要加锁，静态的
  public static synchronized GroupFlowctrlService gainPhysicalGroupctrlService(String systemCode,
      String physicalGroup) {

    if (physicalGroup == null) {
      return null;
    }

    // Unlike scenario services, group and channel services are new objects on every call and are
    // not stored here.
    return new GroupFlowctrlService(systemCode, physicalGroup);
  }

  // 需要加锁，静态的
  public static synchronized ChannelFlowctrlService gainChannelFlowctrlService(String systemCode,
      String channel) {
    if (channel == null) {
      return null;
    }
    ChannelFlowctrlService cfs = new ChannelFlowctrlService();
    cfs.setChannelName(channel);
    cfs.setSystemCode(systemCode);
    return cfs;
  }
}
