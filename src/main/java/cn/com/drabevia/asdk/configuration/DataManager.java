/*
 * Serves configuration held in per-event handlers, pushes changes into the runtime parameters of
 * attached URIs, and tells registered listeners what changed. A pushed batch enters through
 * dataReceived, which works through the batch in order. For each notify it maps the category to an
 * Event and lets the matching handler in the HandlerContainer refresh. On success it stores the
 * notify in the snapshot cache and copies its values, under the event's prefix, into the
 * ConfigurationProvider of each matching attached URI. The getters fetch their handler from the
 * same container through getHandlerAndCheck and cast what it returns. attachRuntimeConfig gives a
 * URI a provider and replays matching snapshot entries, so a URI attached after updates still gets
 * them.
 */
package cn.com.drabevia.asdk.configuration;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;
import cn.com.drabevia.asdk.common.support.Attribute;
import cn.com.drabevia.asdk.common.support.AttributeKey;
import cn.com.drabevia.asdk.common.support.AttributeMap;
import cn.com.drabevia.asdk.common.support.FixedParameters;
import cn.com.drabevia.asdk.common.support.IParameterProvider;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.configuration.manager.AvailableEvents;
import cn.com.drabevia.asdk.configuration.manager.EventHandler;
import cn.com.drabevia.asdk.configuration.manager.GlobalEventHandler;
import cn.com.drabevia.asdk.configuration.manager.HandlerContainer;
import cn.com.drabevia.asdk.configuration.manager.ScenarioEventHandler;
import cn.com.drabevia.asdk.configuration.manager.ServiceEventHandler;
import cn.com.drabevia.asdk.configuration.manager.SingleKeyEventHandler;
import cn.com.drabevia.asdk.configuration.manager.SystemEventHandler;
import cn.com.drabevia.asdk.configuration.manager.handlers.FlowctlEventHandler;
import cn.com.drabevia.asdk.configuration.manager.handlers.system.CircuitBreakEventHandler;
import cn.com.drabevia.asdk.configuration.support.EventsHelper;
import cn.com.drabevia.asdk.configuration.support.MonitorManager;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.Modifies;
import cn.com.drabevia.asdk.core.configuration.ConfigurationCenter;
import cn.com.drabevia.asdk.core.configuration.Interest;
import cn.com.drabevia.asdk.core.configuration.NotifyBean;
import cn.com.drabevia.asdk.core.configuration.bean.Circuitbreak;
import cn.com.drabevia.asdk.core.configuration.bean.ConsumerRelation;
import cn.com.drabevia.asdk.core.configuration.bean.ConsumerRelationSwitch;
import cn.com.drabevia.asdk.core.configuration.bean.DynamicService;
import cn.com.drabevia.asdk.core.configuration.bean.EsbCircuitBreak;
import cn.com.drabevia.asdk.core.configuration.bean.FlowControl;
import cn.com.drabevia.asdk.core.configuration.bean.GrayScale;
import cn.com.drabevia.asdk.core.configuration.bean.LoadBalance;
import cn.com.drabevia.asdk.core.configuration.bean.MonitorBean;
import cn.com.drabevia.asdk.core.configuration.bean.OperationConsumer;
import cn.com.drabevia.asdk.core.configuration.bean.OperationProvider;
import cn.com.drabevia.asdk.core.configuration.bean.OrgFlow;
import cn.com.drabevia.asdk.core.configuration.bean.Priority;
import cn.com.drabevia.asdk.core.configuration.bean.RelationBean;
import cn.com.drabevia.asdk.core.configuration.bean.Scenarios;
import cn.com.drabevia.asdk.core.configuration.bean.ServiceSetting;
import cn.com.drabevia.asdk.core.configuration.bean.SystemBean;
import cn.com.drabevia.asdk.core.remoting.DataStateListener;
import cn.com.drabevia.asdk.core.remoting.Event;
import cn.com.drabevia.asdk.core.remoting.Rule;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

/**
 * 配置信息管理；包括配置的访问与改变通知。
 * 
 * <p>
 * 需要确定一个机制：中心进行推送变更后，和保持本地动态刷新的逻辑。
 * 
 *
 */
public abstract class DataManager<T extends Interest> extends MonitorManager implements IDataManager {
    /**
     * The URI this manager is built for; it goes to the MonitorManager constructor and to
     * HandlerContainer.useDefault when the default handlers are created.
     */
    protected final URI uri;
    protected final ConfigurationCenter<T, ?> registry;
    /**
     * Scenario listeners keyed by Scenarios.toBuildkey of service, service version, scenario code
     * and scenario version; each value is a concurrent key set created on the first add for that
     * key.
     */
    protected final ConcurrentMap<String, Set<DataStateListener>> scenarioListeners = new ConcurrentHashMap<>();
    /**
     * Service listeners keyed by toService, for example "svc/1.0" for service "svc" version "1.0".
     */
    protected final ConcurrentMap<String, Set<DataStateListener>> serviceListeners = new ConcurrentHashMap<>();
    /**
     * System listeners keyed by the raw system code as passed to addSystemListener.
     */
    protected final ConcurrentMap<String, Set<DataStateListener>> systemListeners = new ConcurrentHashMap<>();
    /**
     * Unlike the keyed maps, global listeners are held in a single concurrent set.
     */
    protected final Set<DataStateListener> globalListeners = ConcurrentHashMap.newKeySet();

    public DataManager(URI uri, ConfigurationCenter<T, ?> registry) {
        super(uri);
        this.uri = uri;
        this.registry = registry;
        // The container field initializer has already run when the constructor body starts, so
        // useDefault fills an existing container with the default handlers for uri.
        this.initHandlers();

    }

    /**
     * Handles one pushed batch while holding this manager's lock, so two batches are never applied
     * at the same time. Each notify is resolved to an Event and refreshed by its handler. Only
     * after success is it cached, copied into URI parameters and counted for listeners. Listeners
     * are called once for the whole batch at the end.
     */
    @Override
    public synchronized void dataReceived(List<NotifyBean> notifies) {

        // These sets gather, across the whole batch, the changed events and the notify keys split
        // by scope; being sets, a notify repeated in one batch is counted once.
        Set<Event> events = new HashSet<>();
        Set<String> systems = new HashSet<>();
        Set<String> scenarios = new HashSet<>();
        Set<String> services = new HashSet<>();
        Set<String> global = new HashSet<>();

        for (NotifyBean notify : notifies) {
            String category = notify.getCategory();
            List<String> uris = notify.getUris();

            if (logger.isInfoEnabled()) {
                logger.info("configuration notify type : " + notify.toString() + ", category : " + category + ", data : " + uris);
            }

            // An unknown category gives null and the notify is skipped with a warning; no handler,
            // cache, parameter or listener is touched for it.
            Event event = Event.valuesOf(category);
            if (event == null) {
                logger.warn(String.format("received an unknown category.[type=%s, uris=%s]", category, uris));
                continue;
            }

            // A missing handler is logged and skipped here, while the getters below throw through
            // getHandlerAndCheck for the same condition.
            EventHandler handler = container.tryGetFromContainer(event);
            if (handler == null) {
                logger.info(String.format("unhandle notify event.[%s]", event));
                continue;
            }

            if (logger.isDebugEnabled()) {
                logger.debug(String.format("config update![%s, category:%s, handler:%s]==>%s", event, category, handler.getClass().getSimpleName(), uris));
            }

            // The snapshot is updated only after the handler refreshes successfully. A later
            // attachRuntimeConfig replays the snapshot through syncNow.
            // 仅在刷新成功后才更新uri。
            final boolean success = handler.refresh(notify, event);

            // When refresh fails, the notify also leaves the URI parameters and the listener key
            // sets unchanged, so listeners hear nothing about it.
            if (!success) {
                continue;
            }
            snapshotCache.update(notify);
            // Pushes the new values into URIs that are already attached; a URI attached later
            // receives the same values from the snapshot through syncNow instead.
            updateParameters(notify, event);
            // The key recorded for listener matching is the notify's toString, not a service,
            // scenario or system key built from its fields.
            addEvent(event, events, notify.toString(), scenarios, services, systems, global);
        }
        // Runs even if every notify was skipped; with empty event sets the notify helpers return
        // at once and no listener is called.
        finish(events, services, scenarios, systems, global);
    }

    @Override
    public Scenarios getScenarios(String service, String serviceVersion, String scenarios, String scenariosCode) {
        return getScenarios(Scenarios.toBuildkey(service, serviceVersion, scenarios, scenariosCode));
    }

    @Override
    public Scenarios getScenarios(String key) {
        // A null map from the handler yields null rather than an exception; a key missing from the
        // map also yields null.
        Map<String, Scenarios> scenariosMap = allScenarios();
        return scenariosMap == null ? null : scenariosMap.get(key);
    }

    @Override
    public Map<String, Scenarios> allScenarios() {
        // Passing four nulls to the scenario handler returns its whole map, keyed by the same
        // build key that getScenarios(key) looks up.
        ScenarioEventHandler handler = getHandlerAndCheck(container.tryGetScenario(Event.SCENARIOSCODE), Event.SCENARIOSCODE);

        //TODO class cast handler。
        return (Map<String, Scenarios>) handler.get(null, null, null, null);
    }

    @Override
    public Rule getScenariosRoute(String service, String serviceVersion, String scenarios, String scenariosCode, String rule) {
        ScenarioEventHandler handler = getHandlerAndCheck(container.tryGetScenario(Event.RULECODE), Event.RULECODE);

        // The rule handler holds a two-level map: the outer key is the scenario build key and the
        // inner key is the rule name. So the result is the rule named rule under that scenario, or
        // null when the scenario has no entry.
        Map<String, Rule> rules = ((Map<String, Map<String, Rule>>) handler.get(null, null, null, null)).get(Scenarios.toBuildkey(service, serviceVersion, scenarios, scenariosCode));
        return rules == null ? null : rules.get(rule);
    }

    @Override
    public Rule getScenariosRoute(String key) {
        ScenarioEventHandler handler = getHandlerAndCheck(container.tryGetScenario(Event.RULECODE), Event.RULECODE);

        Map<String, Rule> rules = ((Map<String, Map<String, Rule>>) handler.get(null, null, null, null)).get(key);
        // The rule to use is not passed in but taken from the consumer relation stored under the
        // same key.
        OperationConsumer consumer = getConsumerRelations().get(key);

        // Null unless all hold: rules exist and are non-empty, a consumer exists, and its rule
        // name is not blank. For example, if the consumer's rule name is "r1", the result is
        // rules.get("r1"), which may still be null.
        return (rules == null || rules.isEmpty() || consumer == null || StringUtils.isBlank(consumer.getRulename())) ? null : rules.get(consumer.getRulename());
    }

    @Override
    public Map<String, OperationConsumer> getConsumerRelations() {
        // One map for all consumers, keyed by the scenario build key as getConsumerRelation shows;
        // get(null) asks the system handler for the whole map.
        SystemEventHandler handler = getHandlerAndCheck(container.tryGetSystem(Event.CRELATION), Event.CRELATION);
        return (Map<String, OperationConsumer>) handler.get(null);
    }

    @Override
    public OperationConsumer getConsumerRelation(String service, String serviceVersion, String scenarios, String scenariosVersion) {
        return getConsumerRelations().get(Scenarios.toBuildkey(service, serviceVersion, scenarios, scenariosVersion));
    }

    @Override
    public OperationProvider getOperationProvider(String service, String serviceVersion, String scenarios, String scenariosCode, String systemCode) {
        // Narrows the four-key provider map to one system code; null when the scenario has no
        // provider map.
        Map<String, OperationProvider> rules = getOperationProvider(service, serviceVersion, scenarios, scenariosCode);
        return rules == null ? null : rules.get(systemCode);
    }

    @Override
    public Map<String, OperationProvider> getOperationProvider(String service, String serviceVersion, String scenarios, String scenariosCode) {

        // Unlike the other scenario lookups, the four keys go straight to the handler, which does
        // the keyed lookup itself.
        ScenarioEventHandler handler = getHandlerAndCheck(container.tryGetScenario(Event.RELATION), Event.RELATION);

        return (Map<String, OperationProvider>) handler.get(service, serviceVersion, scenarios, scenariosCode);
    }

    @Override
    public SystemBean getSystemBean(String systemCode) {
        SystemEventHandler handler = getHandlerAndCheck(container.tryGetSystem(Event.SYSTEMCODE), Event.SYSTEMCODE);
        return (SystemBean) handler.get(systemCode);
    }

    @Override
    public List<URI> getSystemProviders(String systemCode) {
        SystemEventHandler handler = getHandlerAndCheck(container.tryGetSystem(Event.PROVIDER), Event.PROVIDER);
        return (List<URI>) handler.get(systemCode);
    }

    @Override
    public List<FlowControl> getSystemProviderGroupWholeFlowctl(String systemCode) {
        // parseType turns WHOLE into true and CHANNEL into false, so the key builders receive a
        // boolean, not the enum.
        String key = FlowControl.toProviderGroupKey(systemCode, parseType(FlowCtlType.WHOLE));
        return getFlowctl(key);
    }

    @Override
    public List<FlowControl> getSystemProviderGroupChannelFlowctl(String systemCode, String channel) {
        String key = FlowControl.toProviderGroupKey(systemCode, parseType(FlowCtlType.CHANNEL));
        return getFlowctl(key, channel);
    }

    @Override
    public List<FlowControl> getSystemConsumerWholeFlowctl(String systemCode) {
        String key = FlowControl.toConsumerKey(systemCode, parseType(FlowCtlType.WHOLE));
        return getFlowctl(key);
    }

    @Override
    public List<FlowControl> getSystemConsumerChannelFlowctl(String systemCode, String channel) {
        String key = FlowControl.toConsumerKey(systemCode, parseType(FlowCtlType.CHANNEL));
        return getFlowctl(key, channel);
    }

    @Override
    public List<FlowControl> getSystemConsumerGroupWholeFlowctl(String systemCode) {
        String key = FlowControl.toConsumerGroupKey(systemCode, parseType(FlowCtlType.WHOLE));
        return getFlowctl(key);
    }

    @Override
    public List<FlowControl> getSystemConsumerGroupChannelFlowctl(String systemCode, String channel) {
        String key = FlowControl.toConsumerGroupKey(systemCode, parseType(FlowCtlType.CHANNEL));
        return getFlowctl(key, channel);
    }

    @Override
    public LoadBalance getSystemLoadbalance(String systemCode) {
        SystemEventHandler handler = getHandlerAndCheck(container.tryGetSystem(Event.LOADBALANCE), Event.LOADBALANCE);
        return (LoadBalance) handler.get(systemCode);
    }

    @Override
    public Set<DynamicService> getSystemServices(String systemCode) {
        SystemEventHandler handler = getHandlerAndCheck(container.tryGetSystem(Event.DYNAMIC_SERVICE), Event.DYNAMIC_SERVICE);
        return (Set<DynamicService>) handler.get(systemCode);
    }

    @Override
    public List<FlowControl> getScenariosWholeFlowctl(String service, String serviceVersion, String scenariosCode, String scenarioVersion) {
        String key = FlowControl.toScenarioKey(service, serviceVersion, scenariosCode, scenarioVersion, parseType(FlowCtlType.WHOLE));
        return getFlowctl(key);
    }

    @Override
    public List<FlowControl> getScenariosChannelFlowctl(String service, String serviceVersion, String scenarios, String scenarioVersion, String channel) {
        String key = FlowControl.toScenarioKey(service, serviceVersion, scenarios, scenarioVersion, parseType(FlowCtlType.CHANNEL));
        return getFlowctl(key, channel);
    }

    @Override
    public MonitorBean getScenarioMonitor(String service, String version, String scenario, String scenarioVersion) {
        // TODO implementation Monitor bean
        return null;
    }

    @Override
    public List<FlowControl> getServiceWholeFlowctl(String service, String serviceVersion) {
        String key = FlowControl.toServiceKey(service, serviceVersion, parseType(FlowCtlType.WHOLE));
        return getFlowctl(key);
    }

    @Override
    public List<FlowControl> getServiceChannelFlowctl(String service, String serviceVersion, String channel) {
        String key = FlowControl.toServiceKey(service, serviceVersion, parseType(FlowCtlType.CHANNEL));
        return getFlowctl(key, channel);
    }

    @Override
    public List<FlowControl> getSystemProviderWholeFlowctl(String systemCode) {
        String key = FlowControl.toProviderKey(systemCode, parseType(FlowCtlType.WHOLE));

        // Provider-level whole limits come from the PROVIDER_FLOWCONTROL handler, not from the
        // SCENARIOS_FLOWCONTROL handler used by the private getFlowctl.
        FlowctlEventHandler handler = getHandlerAndCheck(container.tryGetFromContainer(Event.PROVIDER_FLOWCONTROL), Event.PROVIDER_FLOWCONTROL);

        return (List<FlowControl>) handler.get(key, null);
    }

    @Override
    public List<FlowControl> getSystemProviderChannelFlowctl(String systemCode, String channel) {
        String key = FlowControl.toProviderKey(systemCode, parseType(FlowCtlType.CHANNEL));

        // The channel variant of the provider limits uses yet another handler,
        // CHANNEL_FLOWCONTROL, with the channel passed through.
        FlowctlEventHandler handler = getHandlerAndCheck(container.tryGetFromContainer(Event.CHANNEL_FLOWCONTROL), Event.CHANNEL_FLOWCONTROL);

        return (List<FlowControl>) handler.get(key, channel);
    }

    @Override
    public ServiceSetting getServiceSetting(String service, String version) {
        ServiceEventHandler handler = getHandlerAndCheck(container.tryGetService(Event.SERVICE_PROPERTIES), Event.SERVICE_PROPERTIES);
        return (ServiceSetting) handler.get(service, version);
    }

    /**
     * Shared path for every scenario, service, consumer and provider-group limit: all of them read
     * the SCENARIOS_FLOWCONTROL handler and differ only in the key and channel.
     */
    private List<FlowControl> getFlowctl(String key, String channel) {
        FlowctlEventHandler handler = getHandlerAndCheck(container.tryGetFromContainer(Event.SCENARIOS_FLOWCONTROL), Event.SCENARIOS_FLOWCONTROL);

        return (List<FlowControl>) handler.get(key, channel);
    }

    @Override
    public List<FlowControl> getFlowctl(String key) {
        // A whole-scope lookup is the same handler call with channel null.
        return getFlowctl(key, null);
    }

    @Override
    public List<Circuitbreak> getCircuitbreak(String key, String service, String serviceVersion, String targetService, String targetServiceVersion,
                                              String targetScenario, String targetScenarioVersion) {
        // All seven arguments go to the circuit-break handler, which does the matching; the result
        // is cast to a list.
        final CircuitBreakEventHandler handler = getHandlerAndCheck(container.tryGetFromContainer(Event.CIRCUITBREAK), Event.CIRCUITBREAK);
        return (List<Circuitbreak>) handler.get(key, service, serviceVersion, targetService, targetServiceVersion, targetScenario, targetScenarioVersion);
    }

    @Override
    public EsbCircuitBreak getScenariosCircuitBreak(String key) {
        // Scenario-level and provider-system-level circuit breaks share the result type but are
        // read from two separate system events, CIRCUIT and SYSTEM_CIRCUIT_BREAK.
        final SystemEventHandler handler = getHandlerAndCheck(container.tryGetSystem(Event.CIRCUIT), Event.CIRCUIT);
        return (EsbCircuitBreak) handler.get(key);
    }

    @Override
    public EsbCircuitBreak getProviderSystemCircuitBreak(String key) {
        final SystemEventHandler handler = getHandlerAndCheck(container.tryGetSystem(Event.SYSTEM_CIRCUIT_BREAK), Event.SYSTEM_CIRCUIT_BREAK);
        return (EsbCircuitBreak) handler.get(key);
    }

    @Override
    public Priority getSystemPriority(String systemCode) {
        SystemEventHandler handler = getHandlerAndCheck(container.tryGetSystem(Event.PRIORITY), Event.PRIORITY);
        return (Priority) handler.get(systemCode);
    }

    @Override
    public MonitorBean getServiceMonitor(String service, String version) {
        SingleKeyEventHandler handler = getHandlerAndCheck(container.tryGetFromContainer(Event.MONITOR), Event.MONITOR);
        // Service monitors are read from the MONITOR handler under a key built by
        // MonitorBean.toServiceKey.
        return (MonitorBean) handler.get(MonitorBean.toServiceKey(service, version));
    }

    @Override
    public MonitorBean getSystemMonitor(String systemCode) {
        SingleKeyEventHandler handler = getHandlerAndCheck(container.tryGetFromContainer(Event.SYSTEM_MONITOR), Event.SYSTEM_MONITOR);
        return (MonitorBean) handler.get(MonitorBean.toSystemKey(systemCode));
    }

    @Override
    public MonitorBean getGlobalMonitor() {
        // The global monitor is read from the SYSTEM_MONITOR handler, the same one
        // getSystemMonitor uses, and is told apart only by MonitorBean.toGlobalKey.
        SingleKeyEventHandler handler = getHandlerAndCheck(container.tryGetFromContainer(Event.SYSTEM_MONITOR), Event.SYSTEM_MONITOR);
        return (MonitorBean) handler.get(MonitorBean.toGlobalKey());
    }

    @Override
    public ConsumerRelationSwitch getConsumerRelationSwitch(String service, String version) {
        ServiceEventHandler handler = getHandlerAndCheck(container.tryGetService(Event.RELATIONCTRL), Event.RELATIONCTRL);
        return (ConsumerRelationSwitch) handler.get(service, version);
    }

    @Override
    public Map<String, ConsumerRelation> getConsumerRelationBlackList(String service, String version) {
        ServiceEventHandler handler = getHandlerAndCheck(container.tryGetService(Event.BLACKLIST), Event.BLACKLIST);
        return (Map<String, ConsumerRelation>) handler.get(service, version);
    }

    @Override
    public Map<String, ConsumerRelation> getConsumerRelationWhiteList(String service, String version) {
        ServiceEventHandler handler = getHandlerAndCheck(container.tryGetService(Event.WHITELIST), Event.WHITELIST);
        return (Map<String, ConsumerRelation>) handler.get(service, version);
    }

    @Override
    public String getSleuthConfig(String service) {
        GlobalEventHandler handler = getHandlerAndCheck(container.tryGetGlobal(Event.SLEUTH), Event.SLEUTH);
        return (String) handler.get();
    }

    @Override
    public GrayScale getGrayScaleConfig(String key) {
        GlobalEventHandler handler = getHandlerAndCheck(container.tryGetGlobal(Event.GRAYSCALE), Event.GRAYSCALE);
        // The handler's map is dereferenced with no null check, so the GRAYSCALE handler must
        // return a non-null map; a key that is absent gives null.
        Map<String, GrayScale> scaleMap = (Map<String, GrayScale>) handler.get();
        return scaleMap.get(key);
    }

    @Override
    public List<OrgFlow> getOrgFlowConfig(String ServiceCode) {
        GlobalEventHandler handler = getHandlerAndCheck(container.tryGetGlobal(Event.ORGFLOW), Event.ORGFLOW);
        // Same pattern as the gray-scale lookup: a non-null map from the ORGFLOW handler is
        // required, and the result is the list stored under the service code, or null.
        Map<String, List<OrgFlow>> scaleMap = (Map<String, List<OrgFlow>>) handler.get();
        return scaleMap.get(ServiceCode);
    }

    @Override
    public void addServiceListener(String serviceCode, String serviceVersion, DataStateListener listener) {
        String key = toService(serviceCode, serviceVersion);
        // computeIfAbsent creates the set at most once per key even with concurrent adds; adding
        // the same listener twice leaves one entry.
        Set<DataStateListener> list = serviceListeners.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet());
        list.add(listener);
    }

    @Override
    public void removeServiceListener(String serviceCode, String serviceVersion, DataStateListener listener) {
        String key = toService(serviceCode, serviceVersion);
        // Removing from an unknown key does nothing, and a set that becomes empty stays in the
        // map.
        Set<DataStateListener> list = serviceListeners.get(key);
        if (list != null) {
            list.remove(listener);
        }
    }

    @Override
    public void addScenarioListener(String serviceCode, String serviceVersion, String scenarioCode, String
            scenarioVersion, DataStateListener listener) {
        // The key has the same form that getScenarios(key) and the scenario handlers use, so
        // listener and data keys line up for the same scenario.
        String key = Scenarios.toBuildkey(serviceCode, serviceVersion, scenarioCode, scenarioVersion);
        Set<DataStateListener> list = scenarioListeners.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet());
        list.add(listener);
    }

    @Override
    public void removeScenarioListener(String serviceCode, String serviceVersion, String scenarioCode, String
            scenarioVersion, DataStateListener listener) {
        String key = Scenarios.toBuildkey(serviceCode, serviceVersion, scenarioCode, scenarioVersion);
        Set<DataStateListener> list = scenarioListeners.get(key);
        if (list != null) {
            list.remove(listener);
        }
    }

    @Override
    public void addSystemListener(String systemCode, DataStateListener listener) {
        // System listeners use the system code itself as the key, with no version part.
        Set<DataStateListener> list = systemListeners.computeIfAbsent(systemCode, k -> ConcurrentHashMap.newKeySet());
        list.add(listener);
    }

    @Override
    public void removeSystemListener(String systemCode, DataStateListener listener) {
        Set<DataStateListener> list = systemListeners.get(systemCode);
        if (list != null) {
            list.remove(listener);
        }
    }

    @Override
    public void addGlobalListener(DataStateListener listener) {
        globalListeners.add(listener);
    }

    @Override
    public void removeGlobalListener(DataStateListener listener) {
        globalListeners.remove(listener);

    }

    public static final boolean isSystem(Event event) {
        // Scope tests by membership in the AvailableEvents sets; addEvent and finish check these
        // scopes in different orders, which matters if an event belongs to more than one set.
        return AvailableEvents.SYSTEM.contains(event);
    }

    public static final boolean isGlobal(Event event) {
        return AvailableEvents.GLOBAL.contains(event);
    }

    public static final boolean isScenario(Event event) {
        return AvailableEvents.SCENARIOS.contains(event);
    }

    public static final boolean isService(Event event) {
        return AvailableEvents.SERVICES.contains(event);
    }

    protected String toService(String serviceCode, String serviceVersion) {
        // Joins code and version with a slash, for example "svc" and "1.0" give "svc/1.0"; a null
        // part becomes the text "null".
        return serviceCode + "/" + serviceVersion;
    }

    @Override
    protected void initInternal() throws LifecycleException {
        super.initInternal();
    }

    @Override
    public void attachRuntimeConfig(URI uri) {
        // A fresh provider is built on each call but only kept when this URI is not attached yet.
        ConfigurationProvider provider = new ConfigurationProvider();
        // putIfAbsent makes a repeated attach of an equal URI reuse the first provider, so values
        // written earlier stay and are overwritten key by key by the replay.
        ConfigurationProvider old = attachUris.putIfAbsent(uri, provider);
        if (old != null) {
            provider = old;
        }
        // Both the provider and the fixed parameters are added to the URI's runtime parameters on
        // every call, including repeated attaches.
        uri.runtimeParameter().addProvider(provider);
        uri.runtimeParameter().addProviders(FixedParameters.parameter());

        // Replays the snapshot into this provider so the URI starts with values that arrived
        // before it was attached.
        syncNow(uri, provider);
    }

    protected Map<String, String> toBuilderScenariosCodesOnlyMethod(String scenariocodes) {
        // Delegates parsing of the scenario code string to StringUtils; the shape of the returned
        // map is set there.
        return StringUtils.toBuilderScenariosCodesOnlyMethod(scenariocodes);
    }

    protected void toRelationBean(Set<RelationBean> relationSet, String servicecode, String serviceversion, Map<String, String> scenarioscodes) {
        // Each map entry is read as method name to version; for example an entry "m1" to "2" adds
        // RelationBean.valueOf(servicecode, serviceversion, "m1", "2").
        for (Map.Entry<String, String> entry : scenarioscodes.entrySet()) {
            String method = entry.getKey();
            String version = entry.getValue();
            relationSet.add(RelationBean.valueOf(servicecode, serviceversion, method, version));
        }
    }

    /**
     * 将scenariodefines即活动消费者转换为RelationBean
     *
     * @param relations
     * @return 乱序
     */
    protected Set<RelationBean> getRelation(List<String> relations) {
        // The set is sized to the input count; strings for which RelationBean.valueOf returns null
        // are dropped, and beans equal under RelationBean's equality merge into one.
        Set<RelationBean> scenarioscodes = new HashSet<>(relations.size());
        for (String relation : relations) {
            Map<String, String> map = StringUtils.tobuildStringMap(relation);
            RelationBean bean = RelationBean.valueOf(map);
            if (bean == null) {
                continue;
            }
            scenarioscodes.add(bean);
        }
        return scenarioscodes;
    }

    private void updateParameters(NotifyBean notify, Event event) {

        // Events without a config prefix are not copied into runtime parameters, but they are
        // still cached and still reach listeners.
        String prefix = EventsHelper.toConfigPrefix(event);
        if (prefix == null) {
            return;
        }

        // The target is chosen by precedence: a system code wins even when service code and
        // version are also set. A service needs both code and version, otherwise the notify goes
        // to every attached URI. For example, system "S1" plus service "svc" updates only URIs of
        // system S1.
        if (notify.getSystemCode() != null) {
            updateSystemParameters(notify.getSystemCode(), notify, prefix);
        }
        else if (notify.getServicecode() != null && notify.getServiceVersion() != null) {
            updateServiceParameters(notify.getServicecode(), notify.getServiceVersion(), notify, prefix);
        }
        else {
            updateGlobalParameters(notify, prefix);
        }

    }

    /**
     * Replays cached notifies for a single newly attached URI. It does not call any handler's
     * refresh, since the handlers already hold this data. It only writes parameters into the given
     * provider and then notifies listeners.
     */
    private void syncNow(URI uri, ConfigurationProvider provider) {

        Set<Event> events = new HashSet<>();
        Set<String> systems = new HashSet<>();
        Set<String> scenarios = new HashSet<>();
        Set<String> services = new HashSet<>();
        Set<String> global = new HashSet<>();

        //快照中的全量配置，需要根据URI的对应配置情况，进行选择刷新。
        List<NotifyBean> notifies = snapshotCache.beans().stream().filter(bean -> {
            // A URI missing service, version or system code matches nothing, so not even common
            // entries are replayed for it.
            if (StringUtils.isBlank(uri.getService()) || StringUtils.isBlank(uri.getVersion()) || StringUtils.isBlank(uri.getSystemCode())) {
                return false;
            }
            // A bean matches on service plus version, or on system code, or when it has neither
            // system code nor service code and so is common to all URIs.
            if (uri.getService().equals(bean.getServicecode()) && uri.getVersion().equals(bean.getServiceVersion())) {
                return true;
            } else if (uri.getSystemCode().equals(bean.getSystemCode())) {
                return true;
            }else if(bean.getSystemCode() == null && bean.getServicecode() == null){
                //说明是公共的。
                return true;
            }
            return false;
        }).collect(Collectors.toList());

        for (NotifyBean notify : notifies) {
            String category = notify.getCategory();
            List<String> uris = notify.getUris();
            // The category is resolved again from the cached notify; an unknown one is skipped
            // with the same warning as in dataReceived.
            Event event = Event.valuesOf(category);
            if (event == null) {
                logger.warn(String.format("received an unknown category.[type=%s, uris=%s]", category, uris));
                continue;
            }
            String prefix = EventsHelper.toConfigPrefix(event);
            if (prefix != null) {
                updateForUri(uri, notify, provider, prefix);
            }
            // The event is recorded even when it has no prefix, so listeners are told about every
            // replayed notify, not only those that changed parameters.
            addEvent(event, events, notify.toString(), scenarios, services, systems, global);
        }
        // Listeners are chosen by event and key alone, so listeners not tied to this URI can also
        // be called by a replay.
        finish(events, services, scenarios, systems, global);
    }

    private void updateGlobalParameters(NotifyBean notify, String prefix) {
        // Common notifies are written into the provider of every attached URI.
        attachUris.entrySet().stream().forEach(entry -> updateForUri(entry.getKey(), notify, entry.getValue(), prefix));
    }

    private void updateServiceParameters(String servicecode, String serviceVersion, NotifyBean notify, String prefix) {
        // Matches attached URIs on both service code and version; a URI with the same service but
        // another version is not updated.
        attachUris.entrySet().stream().filter(entry -> servicecode.equals(entry.getKey().getService()) && serviceVersion.equals(entry.getKey().getVersion())).forEach(
                entry -> updateForUri(entry.getKey(), notify, entry.getValue(), prefix));
    }

    private void updateSystemParameters(String systemCode, NotifyBean notify, String prefix) {
        // Matches attached URIs on system code only.
        attachUris.entrySet().stream().filter(entry -> systemCode.equals(entry.getKey().getSystemCode())).forEach(
                entry -> updateForUri(entry.getKey(), notify, entry.getValue(), prefix));
    }

    private void updateForUri(URI uri, NotifyBean notify, ConfigurationProvider provider, String prefix) {

        // Each string in the notify is parsed into key/value pairs, and every pair is written as
        // prefix plus key. For example, with prefix P and a pair k to v, attribute Pk is set to v.
        // A later string that repeats a key overwrites the earlier value.
        for (String str : notify.getUris()) {
            Map<String, String> vals = StringUtils.tobuildStringMap(str);
            AttributeMap map = provider.map;
            StringBuilder builder = new StringBuilder(100);
            builder.append("Update runtime configs for URI:").append(uri.toFullString()).append("-\n")
                    .append("=================================================\n");
            for (Map.Entry<String, String> entry : vals.entrySet()) {
                String key = prefix + entry.getKey();
                String value = entry.getValue();
                // Writes into the provider's own map, which the URI reads through get and toMap,
                // so the new value is seen without registering the provider again.
                map.attr(AttributeKey.valueOf(key)).set(value);

                builder.append("    ").append(key).append(" = ").append(value).append("\n");
            }
            builder.append("=================================================");
            if (logger.isDebugEnabled()) {
                logger.debug(builder.toString());
            }
        }
    }

    /**
     * The key goes to exactly one group, checked in order: scenario, then service, then system;
     * anything else, including events in none of the sets, goes to the global keys.
     */
    private void addEvent(Event event, Set<Event> events, String key, Set<String> scenarios, Set<String> services, Set<String> systems, Set<String> global) {
        events.add(event);
        if (isScenario(event)) {
            scenarios.add(key);
        }
        else if (isService(event)) {
            services.add(key);
        }
        else if (isSystem(event)) {
            systems.add(key);
        }
        else {
            global.add(key);
        }
    }

    /**
     * 按事件类别分组，并通知对应的监听器。
     *
     * @param events
     * @param servicesKey
     * @param scenarioKey
     * @param systemsKey
     * @param globalKey
     */
    private void finish(Set<Event> events, Set<String> servicesKey, Set<String> scenarioKey, Set<String> systemsKey, Set<String> globalKey) {
        // Events are grouped by scope in the order service, scenario, system, global, which
        // differs from addEvent's order. An event in no set is logged and reaches no listener,
        // though its key stays in the Modifies.
        Set<Event> system = new HashSet<>();
        Set<Event> service = new HashSet<>();
        Set<Event> scenario = new HashSet<>();
        Set<Event> global = new HashSet<>();

        for (Event event : events) {
            if (isService(event)) {
                service.add(event);
                continue;
            }
            if (isScenario(event)) {
                scenario.add(event);
                continue;
            }
            if (isSystem(event)) {
                system.add(event);
                continue;
            }
            if (isGlobal(event)) {
                global.add(event);
                continue;
            }

            logger.info(String.format("unknown event.%s", event));
        }

        // A single Modifies with all four key sets is built, and every listener called receives
        // it, including keys from scopes that do not concern it.
        Modifies modifies = new Modifies(globalKey, systemsKey, servicesKey, scenarioKey);
        notify(systemListeners, system, systemsKey, modifies);
        notify(serviceListeners, service, servicesKey, modifies);
        notify(scenarioListeners, scenario, scenarioKey, modifies);

        // Global listeners are not filtered by key; all of them are called whenever any global
        // event is present.
        notify(globalListeners, global, modifies);
    }

    private void notify(Set<DataStateListener> listeners, Set<Event> events, Modifies modifies) {
        // No listener is called for a scope with no changed events, even if keys were recorded for
        // it.
        if (events == null || events.isEmpty()) {
            return;
        }
        for (DataStateListener listener : listeners) {
            listener.event(events, this, modifies);
        }
    }

    private void notify(ConcurrentMap<String, Set<DataStateListener>> listeners, Set<Event> events, Set<String> keys, Modifies modifies) {
        notify(filter(listeners, keys), events, modifies);
    }

    /**
     * A keyed listener is picked only when its registration key equals one of the recorded strings
     * exactly. Collecting into a set means a listener registered under several matching keys is
     * called once per scope.
     */
    private Set<DataStateListener> filter(ConcurrentMap<String, Set<DataStateListener>> listeners, Set<String> keys) {
        Set<DataStateListener> result = new HashSet<>();
        for (Map.Entry<String, Set<DataStateListener>> entry : listeners.entrySet()) {
            if (keys.contains(entry.getKey())) {
                result.addAll(entry.getValue());
            }
        }
        return result;
    }

    /**
     * 获得该URI的场景，消费者和提供者。
     *
     * @return
     */
    private Set<String> getScenariosCodes() {
        Set<String> setKey = new HashSet<>();
        final String scenariosCodes = uri.getScenariosCodes();

        if (StringUtils.isBlank(scenariosCodes)) {
            return setKey;
        }
        Map<String, String> scenariosCodeMap = StringUtils.toBuilderScenariosCodesOnlyMethod(scenariosCodes);
        if (scenariosCodeMap == null || scenariosCodeMap.isEmpty()) {
            return setKey;
        }
        else {
            // []=consumer
            int index = scenariosCodes.indexOf("=");
            if (index < 0) {
                return setKey;
            }
            // aaa/aaa/aaa=provider | aaa/aaa/aaa=consumer
            String prefix = scenariosCodes.substring(1, index);
            for (Map.Entry<String, String> scenariosString : scenariosCodeMap.entrySet()) {
                // /aaa/aaa/aaa=callMethod
                String key = scenariosString.getKey();
                // callMethod=sss/ss/ss
                String value = scenariosString.getValue();
                // aaa/aaa/aaa/callMethod/sss/ss/ss
                String setValue = prefix + "/" + key + "/" + value;
                setKey.add(setValue);
            }
        }
        return setKey;
    }

    private boolean parseType(FlowCtlType type) {
        // True means whole scope; every other value, which here is CHANNEL, gives false.
        return type == FlowCtlType.WHOLE;
    }

    /**
     * One provider per attached URI, found by URI equality; it outlives later changes and is the
     * write target for all parameter updates.
     */
    private final ConcurrentMap<URI, ConfigurationProvider> attachUris = new ConcurrentHashMap<>(2);
    /**
     * Holds notifies that refreshed successfully; syncNow filters and replays them for URIs
     * attached later.
     */
    private final SnapshotCache snapshotCache = new SnapshotCache();

    /**
     * 配置提供者
     * 
     *
     */
    private static class ConfigurationProvider implements IParameterProvider {
        /**
         * The single store behind this provider: updateForUri writes into it, while get and toMap
         * read from it.
         */
        private AttributeMap map = new AttributeMap();

        @Override
        public int order() {
            return 0;
        }

        @Override
        public Attribute<String> get(AttributeKey<String> attributeKey) {
            return map.attr(attributeKey);
        }

        @Override
        public Map<String, String> toMap() {
            return URI.toStringMap(map);
        }
    }

    /**
     * Built at field initialization and filled by initHandlers in the constructor; every refresh
     * and every getter looks up its handler here.
     */
    private final HandlerContainer container = new HandlerContainer();

    private void initHandlers() {
        HandlerContainer.useDefault(container, uri);
    }

    /**
     * Throws a RuntimeException naming the event when no handler is registered. The cast to T is
     * unchecked, so a handler of the wrong type fails with ClassCastException at the caller's
     * assignment, not here.
     */
    private <T extends EventHandler> T getHandlerAndCheck(EventHandler handler, Event event) {
        if (handler == null) {
            throw new RuntimeException("No such EventHandler:[" + event + "]");
        }
        return (T) handler;
    }
}
