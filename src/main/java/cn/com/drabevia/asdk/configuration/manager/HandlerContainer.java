/*
 * Registry that maps each configuration Event to the EventHandler that refreshes and serves its
 * cache. useDefault fills a container with the standard handlers, sharing one instance across
 * related events. addEventHandler refuses a second registration for the same event. Callers then
 * look up a handler by event, either uncast or cast to the scenario, service, system or global
 * lookup interface. The backing map is concurrent, so registration and lookup may run on different
 * threads.
 */
package cn.com.drabevia.asdk.configuration.manager;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.configuration.manager.handlers.FlowctlEventHandler;
import cn.com.drabevia.asdk.configuration.manager.handlers.MonitorEventHandler;
import cn.com.drabevia.asdk.configuration.manager.handlers.global.GrayScaleEventHandler;
import cn.com.drabevia.asdk.configuration.manager.handlers.global.OrgFlowEventHandler;
import cn.com.drabevia.asdk.configuration.manager.handlers.global.SleuthEventHandler;
import cn.com.drabevia.asdk.configuration.manager.handlers.scenario.OperationProviderEventHandler;
import cn.com.drabevia.asdk.configuration.manager.handlers.scenario.RuleCodeEventHandler;
import cn.com.drabevia.asdk.configuration.manager.handlers.scenario.ScenarioCodeEventHandler;
import cn.com.drabevia.asdk.configuration.manager.handlers.service.ServiceSettingEventHandler;
import cn.com.drabevia.asdk.configuration.manager.handlers.service.WBCtrlEventHandler;
import cn.com.drabevia.asdk.configuration.manager.handlers.service.WhiteBlackEventHandler;
import cn.com.drabevia.asdk.configuration.manager.handlers.system.CircuitBreakEventHandler;
import cn.com.drabevia.asdk.configuration.manager.handlers.system.DynamicServiceEventHandler;
import cn.com.drabevia.asdk.configuration.manager.handlers.system.EsbCircuitBreakEventHandler;
import cn.com.drabevia.asdk.configuration.manager.handlers.system.LoadBalanceEventHandler;
import cn.com.drabevia.asdk.configuration.manager.handlers.system.OperationConsumerEventHandler;
import cn.com.drabevia.asdk.configuration.manager.handlers.system.PriorityEventHandler;
import cn.com.drabevia.asdk.configuration.manager.handlers.system.ProviderEventHandler;
import cn.com.drabevia.asdk.configuration.manager.handlers.system.SystemCodeEventHandler;
import cn.com.drabevia.asdk.core.remoting.Event;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import static cn.com.drabevia.asdk.core.remoting.Event.*;

public class HandlerContainer {

  /**
   * The capacity of 10 is only a sizing hint; useDefault alone registers 32 events, and
   * ConcurrentHashMap grows as needed.
   */
  private ConcurrentMap<Event, EventHandler> container = new ConcurrentHashMap<Event, EventHandler>(10);

  /**
   * Call at most once per container, before any other registration of these events, because each
   * addEventHandler call throws if its event already has a handler. The uri goes to the handlers
   * built with subscription state: flow control, consumer relation and priority.
   */
  public static void useDefault(HandlerContainer container, URI uri) {
    // One FlowctlEventHandler serves all nine flow-control events, so they share its flowsCache,
    // with the key built per event by its flowKey.
    FlowctlEventHandler flowctlEventHandler = new FlowctlEventHandler(uri);
    container.addEventHandler(SCENARIOS_FLOWCONTROL, flowctlEventHandler);
    container.addEventHandler(SCENARIOS_CH_FLOWCONTROL, flowctlEventHandler);
    container.addEventHandler(SERVICE_CH_FLOWCONTROL, flowctlEventHandler);
    container.addEventHandler(SERVICE_FLOWCONTROL, flowctlEventHandler);
    container.addEventHandler(CONSUMER_FLOWCONTROL, flowctlEventHandler);
    container.addEventHandler(CHANNEL_FLOWCONTROL, flowctlEventHandler);
    container.addEventHandler(PROVIDER_FLOWCONTROL, flowctlEventHandler);
    container.addEventHandler(PHYSICAL_GROUP_CHL_FLOWCONTROL, flowctlEventHandler);
    container.addEventHandler(PHYSICAL_GROUP_FLOWCONTROL, flowctlEventHandler);
    container.addEventHandler(RELATION, new OperationProviderEventHandler());
    container.addEventHandler(RULECODE, new RuleCodeEventHandler());
    container.addEventHandler(SCENARIOSCODE, new ScenarioCodeEventHandler());
    container.addEventHandler(LOADBALANCE, new LoadBalanceEventHandler());
    container.addEventHandler(CRELATION, new OperationConsumerEventHandler(uri));
    container.addEventHandler(SYSTEMCODE, new SystemCodeEventHandler());
    container.addEventHandler(PROVIDER, new ProviderEventHandler());

    // The four monitor events share one MonitorEventHandler, whose toKey separates system, service
    // and global entries.
    MonitorEventHandler monitor = new MonitorEventHandler();
    container.addEventHandler(SYSTEM_MONITOR, monitor);
    container.addEventHandler(MONITOR, monitor);
    container.addEventHandler(SERVICE_MONITOR, monitor);
    container.addEventHandler(GLOBE_MONITOR, monitor);

    CircuitBreakEventHandler circuitBreakEventHandler = new CircuitBreakEventHandler();
    container.addEventHandler(CIRCUITBREAK, circuitBreakEventHandler);
    // CIRCUIT and SYSTEM_CIRCUIT_BREAK share one handler instance, while CIRCUITBREAK has its own.
    EsbCircuitBreakEventHandler esbCircuitBreakEventHandler = new EsbCircuitBreakEventHandler();
    container.addEventHandler(CIRCUIT, esbCircuitBreakEventHandler);
    container.addEventHandler(SYSTEM_CIRCUIT_BREAK, esbCircuitBreakEventHandler);

    container.addEventHandler(Event.PRIORITY, new PriorityEventHandler(uri));
    container.addEventHandler(SLEUTH, new SleuthEventHandler());
    container.addEventHandler(DYNAMIC_SERVICE, new DynamicServiceEventHandler());
    // Whitelist and blacklist are registered with two separate WhiteBlackEventHandler instances
    // rather than one shared instance.
    container.addEventHandler(Event.WHITELIST, new WhiteBlackEventHandler());
    container.addEventHandler(Event.BLACKLIST, new WhiteBlackEventHandler());
    container.addEventHandler(Event.RELATIONCTRL, new WBCtrlEventHandler());
    container.addEventHandler(Event.GRAYSCALE, new GrayScaleEventHandler());
    container.addEventHandler(Event.ORGFLOW, new OrgFlowEventHandler());
    container.addEventHandler(Event.SERVICE_PROPERTIES, new ServiceSettingEventHandler());
  }

  /**
   * putIfAbsent makes the check and the insert one atomic step. If two threads register the same
   * event, one succeeds, the first handler is kept, and the other caller gets
   * IllegalArgumentException. A null event or handler makes ConcurrentHashMap throw
   * NullPointerException.
   */
  public void addEventHandler(Event event, EventHandler handler) {
    EventHandler old = container.putIfAbsent(event, handler);
    if (old != null) throw new IllegalArgumentException(
        "Event[" + event + "] handler has been set already");
  }

  /**
   * Returns null when the event has no handler. Otherwise the handler is cast, so a handler that
   * does not implement ScenarioEventHandler throws ClassCastException here instead of returning
   * null.
   */
  public ScenarioEventHandler tryGetScenario(Event event) {
    EventHandler handler = tryGetFromContainer(event);
    return handler == null ? null : (ScenarioEventHandler) handler;
  }

  /**
   * Same null-or-cast rule as tryGetScenario, applied to service-keyed handlers.
   */
  public ServiceEventHandler tryGetService(Event event) {
    EventHandler handler = tryGetFromContainer(event);
    return handler == null ? null : (ServiceEventHandler) handler;
  }

  public SystemEventHandler tryGetSystem(Event event) {
    EventHandler handler = tryGetFromContainer(event);
    return handler == null ? null : (SystemEventHandler) handler;
  }

  public GlobalEventHandler tryGetGlobal(Event event) {
    EventHandler handler = tryGetFromContainer(event);
    return handler == null ? null : (GlobalEventHandler) handler;
  }

  /**
   * Uncast lookup, usable for handlers that implement only EventHandler; a null event makes
   * ConcurrentHashMap throw NullPointerException.
   */
  public EventHandler tryGetFromContainer(Event event) {
    return container.get(event);
  }
}
