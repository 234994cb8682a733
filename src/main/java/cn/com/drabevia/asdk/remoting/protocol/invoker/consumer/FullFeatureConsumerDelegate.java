/*
 * Wraps a load-balanced consumer delegate with configuration-driven subscriptions, per-call checks
 * and request attachments. At startup it chooses which scenario keys to hand to discovery, then
 * subscribes service, system and global configuration nodes; lazyConfig later subscribes a
 * service's flow control and a scenario's nodes on demand. For each call, initParameters reads
 * scenario and flow-control configuration, may raise the context timeout and attaches the results
 * to the invocation, while permissionCheck runs the cached Holder for that scenario key: this
 * delegate's own check first, then a PermissionChecker that also filters server instances.
 * Configuration events rebuild the forbidden-provider and forbidden-system sets under a write
 * lock, which check reads under the read lock. destroy releases the load balancer, retry and
 * backoff factories before the superclass is destroyed.
 */
package cn.com.drabevia.asdk.remoting.protocol.invoker.consumer;

import cn.com.drabevia.asdk.common.Environments;
import cn.com.drabevia.asdk.common.NodeTree;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.common.exception.SDKErrorCode;
import cn.com.drabevia.asdk.common.registry.Identifys;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.Modifies;
import cn.com.drabevia.asdk.core.configuration.bean.FlowControl;
import cn.com.drabevia.asdk.core.configuration.bean.OperationConsumer;
import cn.com.drabevia.asdk.core.configuration.bean.Scenarios;
import cn.com.drabevia.asdk.core.configuration.bean.SleuthConfigBean;
import cn.com.drabevia.asdk.core.configuration.bean.SystemBean;
import cn.com.drabevia.asdk.core.registry.DiscoveryClient;
import cn.com.drabevia.asdk.core.remoting.Event;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.Protocol;
import cn.com.drabevia.asdk.core.remoting.loadbalance.BalanceInvoker;
import cn.com.drabevia.asdk.core.remoting.loadbalance.IChecker;
import cn.com.drabevia.asdk.core.remoting.loadbalance.ILoadBalancerMeta;
import cn.com.drabevia.asdk.core.remoting.loadbalance.IRebuild;
import cn.com.drabevia.asdk.core.remoting.loadbalance.IServerTransfer;
import cn.com.drabevia.asdk.core.remoting.loadbalance.InstancesFilter;
import cn.com.drabevia.asdk.core.remoting.loadbalance.ServerInstance;
import cn.com.drabevia.asdk.remoting.ConsumerContext;
import cn.com.drabevia.asdk.remoting.protocol.invoker.DefaultContext;
import cn.com.drabevia.asdk.sleuth.zipkin.core.ServiceInstance;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 客户端全功能代理.<br>
 * 依据流控以及权限的配置，改变请求的调用，满足调用的 容错处理， 流控，权限。
 */
public class FullFeatureConsumerDelegate<T, CONTEXT extends DefaultContext, SERVER extends ServerInstance>
        extends BalancedConsumerDelegate<T, CONTEXT, SERVER> implements InstancesFilter<ServerInstance>, IChecker {

    /**
     * Static logger, registered under ConsumerDelegate's class, because the static destroy helpers
     * have no access to the instance logger.
     */
    private static final Logger                   static_logger = LoggerFactory
            .getLogger(ConsumerDelegate.class);

    /**
     * Scenario keys whose scenario is missing or not usable, rebuilt by updateSystems; a key found
     * here makes check throw SDK1530.
     */
    private Set<String>                           forbidprovider;

    /**
     * Scenario keys whose provider system bean exists but is not usable, rebuilt by updateSystems;
     * a key found here makes check throw SDK1536.
     */
    private Set<String>                           forbidSystem;

    /**
     * Non-fair lock guarding both forbidden sets together, so check never sees one set already
     * refilled while the other is still cleared.
     */
    private ReadWriteLock                         _lock_        = new ReentrantReadWriteLock(false);

    /**
     * Holder per scenario key, created lazily by getHolder and shared across threads, which is why
     * a concurrent map is used.
     */
    private ConcurrentMap<String, Holder>         holders;

    /**
     * 构造函数.
     */
    public FullFeatureConsumerDelegate(Invoker<T, CONTEXT> invoker,
            BalanceInvoker<T, SERVER> blanceInvoker, IDataManager manager,
            DiscoveryClient discovery, IServerTransfer serverTransfer) {
        super(invoker, blanceInvoker, manager, discovery, serverTransfer);
        this.forbidprovider = new HashSet<String>();
        this.forbidSystem = new HashSet<>();
        // The holder map starts with room for 1024 scenario keys so that it is rarely resized
        // while calls arrive.
        this.holders = new ConcurrentHashMap<String, FullFeatureConsumerDelegate.Holder>(1024);
    }

    @Override
    protected void initializeKeys() throws RemotingException {
        // Lazy consumers hand no keys to discovery here; their scenarios are subscribed per call
        // through checkForLazy and lazyConfig.
        if (uri.isLazy()) { // 如果当前为延迟订阅，则不进行场景的订阅动作
            return;
        }
        // A generic consumer only has its system code validated, while a normal consumer hands the
        // key set built by normalKeys to discovery.
        if (uri.getGeneric()) {// 泛化调用方式
            genericKeys(uri);
        } else {
            discovery.keys(normalKeys(uri));
        }
    }

    /**
     * Throws only when a configuration manager is present, the protocol is "consumer" and the
     * system code is blank; in every other case it does nothing and no keys are set.
     */
    protected void genericKeys(URI uri) throws RemotingException { // 泛化处理
        if (!hasConfigManager()) { // 不存在配置管理模块
            return;
        }
        String protocol = uri.getProtocol();
        String systemCode = uri.getSystemCode();
        if ("consumer".equals(protocol) && StringUtils.isBlank(systemCode)) {
            throw new RuntimeException("泛化系统码为空，请确认系统码填写正确");
        }
    }

    @Override
    protected void registerScenarios() {
        // Each discovery key is split by Identifys.fromIdentify into service, version, scenario
        // code and scenario version, so the split must yield at least four parts or the indexing
        // below fails.
        Set<String> keys = discovery.keys();
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("开始订阅场景信息. 本次订阅的场景为：%s", keys));
        }
        for (String scenario : keys) {
            String[] scs = Identifys.fromIdentify(scenario);
            lazyConfig(scs[0], scs[1], scs[2], scs[3]);
        }
    }

    @Override
    protected void registerService() throws RemotingException {
        // The properties node is subscribed for every consumer; generic consumers stop after it.
        subscribeService(uri.getService(), uri.getVersion(),
                new String[]{ NodeTree.toServicePropertiesPath() });
        if (uri.getGeneric()) { // 泛化调用时，不展开权限以及流控的订阅
            return;
        }
        // Non-generic consumers also subscribe the consumers node and both variants of the service
        // flow-control path, selected by the boolean argument.
        subscribeService(uri.getService(), uri.getVersion(),
                new String[]{ NodeTree.toServiceConsumersPath(),
                        NodeTree.toServiceFlowcontrolPath(true),
                        NodeTree.toServiceFlowcontrolPath(false), NodeTree.toServicePropertiesPath() });
    }

    @Override
    protected void registerSystem() throws RemotingException {
        // The system nodes are subscribed before the lazy test, so lazy consumers still receive
        // system flow control, priority, relations, circuit and load-balance settings.
        subscribeSystem(uri.getSystemCode(), new String[]{
                NodeTree.toSystemConsumerFlowctlPath(), NodeTree.toSystemConsumerPhysicalFlowctlPath(),
                NodeTree.toSystemPriorityPath(), NodeTree.toSystemPropertiesPath(),
                NodeTree.toSystemConsumerRelationPath(), NodeTree.toSystemConsumerCircuitPath(),
                NodeTree.toSystemLoadbalancePath(), NodeTree.toSystemMonitor() });
        if (uri.isLazy()) { // 如果当前为延迟订阅，则不进行场景的订阅动作
            return;
        }
        // A generic, non-lazy consumer with a configuration manager cannot know its scenarios from
        // the URI, so it subscribes every consumer relation configured for its system up front.
        if (uri.getGeneric() && hasConfigManager()) {
            Map<String, OperationConsumer> consumerMap = dataManager.getConsumerRelations();
            // With no relations there is nothing to subscribe; the warning records that later
            // calls may fail.
            if (consumerMap == null || consumerMap.isEmpty()) {
                logger.warn("Unable to find usable consumer relations. All request may "
                        + "failed because of lazy&generic mode is enable");
                return;
            }
            Set<String> keys = new HashSet<>(consumerMap.size());
            for (OperationConsumer consumer : consumerMap.values()) {
                // lazyConfig returns at once for relations whose service and scenario are already
                // enabled.
                lazyConfig(consumer.getService(), consumer.getVersion(), consumer.getScenarioscode(),
                        consumer.getScenariosVersion());
                if (logger.isInfoEnabled()) {
                    logger.info("Register consumer relation successfully:" + consumer.toString());
                }
                String identify = StringUtils.toBuildScenariosKey(consumer.getService(), consumer
                        .getVersion(), consumer.getScenarioscode(), consumer.getScenariosVersion());
                keys.add(identify);
            }
        }
    }

    @Override
    protected void registerGlobal() throws RemotingException {
        // Global nodes cover tracing, gray scale, organisation flow and monitoring, and are shared
        // by all services.
        subscribeGlobal(new String[]{ NodeTree.toGlobalSleuthPath(),
                NodeTree.toGlobalGrayScale(), NodeTree.toGlobalOrgFlow(),
                NodeTree.toGlobalMonitorPath() });
    }

    @Override
    protected void initParameters(String service, String version, String scenariosCode,
            String scenariosVersion, Invocation invocation, CONTEXT ctx) throws RemotingException {
        // The channel code is the URI's flowchannelcode parameter, falling back to the system
        // code; it selects the channel-level flow-control lists below and travels as
        // __flowchannelcode__.
        String channelCode = uri.getParameter("flowchannelcode", uri.getSystemCode());
        String sceneKey = StringUtils.toBuildScenariosKey(service, version, scenariosCode,
                scenariosVersion);

        OperationConsumer operationConsumer = null;
        Scenarios scenarios = null;
        List<FlowControl> sceneFlowControls = null;
        List<FlowControl> sceneChlFlowControls = null;
        List<FlowControl> serviceFlowControls = null;
        List<FlowControl> serviceChlFlowControls = null;
        List<FlowControl> consumerFlowControl = null;
        List<FlowControl> consumerPhyGroupFlowControl = null;
        invocation.setAttachment("__flowchannelcode__", channelCode);
        // ---------------------读取场景及流控配置--------------------//
        if (hasConfigManager() && Environments.check(service, version, scenariosCode, scenariosVersion)) {
            // Lazy consumers skip checkRelation, so only the scenario's own timeout can apply to
            // them.
            if (!uri.isLazy()) {
                operationConsumer = checkRelation(service, version, scenariosCode, scenariosVersion);
            }

            scenarios = dataManager.getScenarios(sceneKey);

            // A scenario that is not configured stops the call with SDK1539 before any
            // flow-control lookup.
            if (scenarios == null) {
                RemotingException exception = buildException(SDKErrorCode.SDK1539, service,
                        version, scenariosCode, scenariosVersion);
                throw exception;
            }

            // The scenario's system code is checked before the flow-control lists are read.
            checkSystemcode(scenarios, service, version, scenariosCode, scenariosVersion);
            sceneFlowControls = dataManager.getScenariosWholeFlowctl(service, version, scenariosCode,
                    scenariosVersion);
            serviceFlowControls = dataManager.getServiceWholeFlowctl(service, version);
            sceneChlFlowControls = dataManager.getScenariosChannelFlowctl(service, version,
                    scenariosCode, scenariosVersion, channelCode);
            serviceChlFlowControls = dataManager.getServiceChannelFlowctl(service, version,
                    channelCode);
            consumerFlowControl = dataManager.getSystemConsumerWholeFlowctl(uri.getSystemCode());
            consumerPhyGroupFlowControl = dataManager.getSystemConsumerGroupWholeFlowctl(uri
                    .getSystemCode());
        }
        // Timeout precedence is the relation's timeout, then the scenario's, else -1, which never
        // passes the threshold below.
        int timeout = -1;
        if (operationConsumer != null) {
            timeout = operationConsumer.getTimeout();
        } else if (scenarios != null) { // server中的scenarios存在
            timeout = scenarios.getTimeout();
        }
        // 只有配置的超时时间大于1000时才覆盖当前的超时时间
        if (timeout > 1000) {
            // For example a relation timeout of 800 leaves the context's own value, while 3000
            // replaces it and is then reported in the log and in __timeout__.
            ctx.setTimeout(timeout);
            if (logger.isInfoEnabled()) {
                logger.info(String.format("The request[%s]'s timeout was reset to %s", ctx.getUUID(),
                        ctx.getTimeout()));
            }
        }
        invocation.setAttachment("__c_systemcode__", uri.getSystemCode());
        invocation.setAttachment("sdk_client_ip", uri.getHost());
        // The timeout sent is the context value after any override, as a decimal string.
        invocation.setAttachment("__timeout__", String.valueOf(ctx.getTimeout()));

        // Priority and physical group are attached only when a scenario was found.
        if (scenarios != null) {
            invocation.setAttachment("__priority__", scenarios.getPriority());
            invocation.setAttachment("__physicalgroup__", scenarios.getPhysicalGroup());
        }
        // Only the source of the first entry of each flow-control list is attached; empty or null
        // lists add nothing.
        if (sceneFlowControls != null && !sceneFlowControls.isEmpty()) {
            invocation.setAttachment("__scenariosflowcontrol__", sceneFlowControls
                    .get(0).getSource());
        }
        if (serviceFlowControls != null && !serviceFlowControls.isEmpty()) {
            invocation.setAttachment("__serviceflowcontrol__", serviceFlowControls
                    .get(0).getSource());
        }
        if (sceneChlFlowControls != null && !sceneChlFlowControls.isEmpty()) {
            invocation.setAttachment("__scenarioschflowcontrol__",
                    sceneChlFlowControls.get(0).getSource());
        }
        if (serviceChlFlowControls != null && !serviceChlFlowControls.isEmpty()) {
            invocation.setAttachment("__servicechflowcontrol__",
                    serviceChlFlowControls.get(0).getSource());
        }
        // Trace parameters of the calling thread's ConsumerContext are added only when there is at
        // least one.
        if (ConsumerContext.getContext().getTraceParams() != null
                && ConsumerContext.getContext().getTraceParams().size() != 0) {
            invocation.addAttachments(ConsumerContext.getContext().getTraceParams());
        }
    }

    /**
     * Nothing to prepare; all request attachments are written in initParameters.
     */
    @Override
    protected void prepare(Invocation invocation, CONTEXT ctx) throws RemotingException {
    }

    @Override
    protected void permissionCheck(String key, String service, String version,
            String scenariosCode, String scenariosVersion, Invocation invocation, CONTEXT ctx)
            throws RemotingException {
        // Without a configuration manager there is no permission data, so every call passes.
        if (!hasConfigManager()) { // 不存在配置管理模块
            return;
        }

        // The system checker is this delegate, so a forbidden scenario or provider system is
        // rejected before the permission checker is consulted.
        Holder holder = getHolder(key, service, version, scenariosCode, scenariosVersion);
        IChecker system = holder.system;
        system.check(service, version, scenariosCode, scenariosVersion, invocation, ctx);

        IChecker permission = holder.permission;
        permission.check(service, version, scenariosCode, scenariosVersion, invocation, ctx);
    }

    private Holder getHolder(String key, String service, String version, String scenariosCode,
            String scenariosVersion) {
        // The fast path is a plain map read; a holder is built only on a miss.
        Holder holder = holders.get(key);
        if (holder == null) {
            holder = new Holder(service, version, scenariosCode, scenariosVersion);
            // A freshly built Holder has no permission checker yet, so this branch runs for every
            // new holder.
            if (holder.permission == null) {
                holder.permission = new PermissionChecker<>(dataManager, service, version,
                        scenariosCode, scenariosVersion, getURI());
                holder.system = this;
            }

            // putIfAbsent settles races between threads: a loser takes the winner's holder and
            // discards its own, so only one holder per key is kept.
            Holder old = holders.putIfAbsent(holder.toKey(), holder);
            if (old != null) {
                holder = old;
            } else {
                // Only the thread whose holder was stored registers the permission checker as
                // scenario listener, giving one listener per key.
                if (hasConfigManager()) {
                    dataManager.addScenarioListener(service, version, scenariosCode,
                            scenariosVersion, holder.permission);
                }
            }
        }
        return holder;
    }

    @Override
    protected void checkForLazy(String key, String service, String version, String scenariosCode,
            String scenariosVesion) {
        // Configuration is subscribed on every call, lazy or not; lazyConfig returns quickly once
        // the service and scenario are enabled.
        lazyConfig(service, version, scenariosCode, scenariosVesion);
        if (!uri.isLazy()) { // 没有启用服务延迟加载的时候，直接使用。
            return;
        }
        // Only lazy URIs reach discovery.checkLazy for this scenario key.
        if (discovery.checkLazy(key)) {
            return;
        }
    }

    private void lazyConfig(String service, String version, String scenariosCode,
            String scenariosVersion) {
        // Nothing is subscribed without a configuration manager or when Environments.check rejects
        // the identifiers.
        if (!hasConfigManager()
                || !Environments.check(service, version, scenariosCode, scenariosVersion)) { // 没有配置管理模块或环境检查未通过，直接返回
            return;
        }

        // Lock-free fast path: when both the service and the scenario are already enabled no
        // subscription is needed.
        if (dataManager.isServiceEnabled(service, version)
                && dataManager.isScenarioEnabled(service, version, scenariosCode, scenariosVersion)) { // 当前服务以及场景已经订阅
            return;
        }

        // The first test above is made without the lock. The scenario test is repeated here under
        // the lock, so concurrent callers subscribe a scenario only once.
        synchronized (this) {
            // A generic consumer's registerService subscribed only the service's properties, which
            // already marks the service as enabled, so the flow-control nodes are subscribed in any
            // case; nodes already subscribed are not subscribed again.
            {
                try {
                    subscribeService(service, version,
                            new String[]{ NodeTree.toServiceFlowcontrolPath(true),
                                    NodeTree.toServiceFlowcontrolPath(false) });
                    if (logger.isInfoEnabled()) {
                        logger.info("Subscribed on service[" + service + ":" + version + "] successfully");
                    }
                } catch (RemotingException e) {
                    logger.error(String.format("failed to subscribe lazyloader service [%s]",
                            StringUtils.toBuildServiceKey(service, version)), e);
                }
            }

            // Re-checked under the monitor, so a thread that waited on the lock does not subscribe
            // the same scenario twice.
            if (!dataManager.isScenarioEnabled(service, version, scenariosCode, scenariosVersion)) {
                try {
                    subscribeScenario(service, version, scenariosCode, scenariosVersion,
                            new String[]{
                                    NodeTree.toScenarioFlowcontrolPath(true),
                                    NodeTree.toScenarioFlowcontrolPath(false),
                                    NodeTree.toScenarioCircuitBreakPath(),
                                    NodeTree.toScenarioPropertiesPath(),
                                    NodeTree.toScenarioRelationPath(),
                                    NodeTree.toScenarioRouterPath() });
                    logger.info("Subscribed on scenario[" + service + ":" + version + ":"
                            + scenariosCode + ":" + scenariosVersion + "] successfully");
                    // Once the scenario is subscribed its provider system code is known, so that
                    // system's circuit-break and properties nodes are subscribed next.
                    Scenarios scenarios = dataManager.getScenarios(service, version, scenariosCode, scenariosVersion);
                    if (scenarios != null && StringUtils.isNotEmpty(scenarios.getSystemcode())) {
                        String providerSystemCode = scenarios.getSystemcode();
                        try {
                            // A failed circuit-break subscription is only logged, so the
                            // properties subscription below is still tried.
                            subscribeSystem(providerSystemCode, new String[]{ NodeTree.toSystemCircuitBreakPath() });
                        } catch (Exception e) {
                            logger.error("订阅系统熔断失败!", e);
                        }
                        // A failure here goes to the outer catch, which logs it against the
                        // scenario key.
                        subscribeSystem(providerSystemCode, new String[]{ NodeTree.toSystemPropertiesPath() });
                    }
                } catch (RemotingException e) {
                    logger.error(String.format("failed to subscribe lazyloader scenario[%s]",
                            StringUtils.toBuildScenariosKey(service, version, scenariosCode,
                                    scenariosVersion)), e);
                }
            }
        }
    }

    @Override
    public void event(Set<Event> events, IDataManager manager, Modifies modifies) {
        // The superclass handles the events first, so the refreshes below see its updated state.
        super.event(events, manager, modifies);
        // A provider system switched on or off arrives as a system-code event.
        if (events.contains(Event.SCENARIOSCODE) || events.contains(Event.SYSTEMCODE)) {
            // 刷新系统配置
            try {
                // Circuit-break policies are subscribed for modified scenarios before the
                // forbidden sets are recomputed from discovery's current keys.
                updateSystemCircuitBreak(dataManager, modifies);
                updateSystems(dataManager);
            } catch (RemotingException e) {
                logger.error("刷新系统配置时发生异常.", e);
            }
        }

        if (events.contains(Event.CRELATION)) {
            // 刷新绑定关系（系统下的场景码）
            try {
                // Discovery keys are refreshed first; then each relation whose scenario is not
                // loaded yet is subscribed through lazyConfig, while loaded ones are skipped.
                updateScenarios(dataManager);
                for (OperationConsumer consumer : dataManager.getConsumerRelations().values()) {
                    Scenarios scenario = dataManager.getScenarios(consumer.getService(), consumer.getVersion(), consumer.getScenarioscode(), consumer.getScenariosVersion());
                    if (scenario != null) {
                        continue;
                    } else {
                        lazyConfig(consumer.getService(), consumer.getVersion(), consumer.getScenarioscode(),
                                consumer.getScenariosVersion());
                        if (logger.isInfoEnabled()) {
                            logger.info("Register consumer relation successfully:" + consumer.toString());
                        }
                    }
                }
            } catch (RemotingException e) {
                logger.error("刷新场景码时发生异常.", e);
            }
        }

        // Retry, backoff and load-balance rules are all rebuilt from the same runtime parameters
        // of the URI.
        if (events.contains(Event.LOADBALANCE)) {
            // 重建重试、退避以及负载均衡规则
            retryFactory.rebuild(uri.runtimeParameter());
            backoffFactory.rebuild(uri.runtimeParameter());
            loadbalancer.rebuild(uri.runtimeParameter());
        }

        if (events.contains(Event.SLEUTH)) {
            // Tracing settings are read under the global sleuth key and applied as one string.
            String sleuthConfig = dataManager.getSleuthConfig(SleuthConfigBean.toGlobalKey());
            updateSleuthConfig(sleuthConfig);
        }

    }

    private void updateSystemCircuitBreak(IDataManager dataManager, Modifies modifies) {
        // No modified scenarios means nothing to subscribe.
        Set<String> scenarios = modifies.getScenarios();
        if (scenarios == null || scenarios.isEmpty()) {
            return;
        }

        for (String sc : scenarios) {
            Scenarios scenario = dataManager.getScenarios(sc);
            if (scenario == null || StringUtils.isBlank(scenario.getSystemcode())) {
                continue;
            }

            // A failure for one scenario is logged and the loop moves on to the rest.
            try {
                this.subscribeSystem(scenario.getSystemcode(), new String[]{NodeTree.toSystemCircuitBreakPath()});
                if (logger.isInfoEnabled()) {
                    logger.info("Scenario[" +
                            scenario.toBuildkey() + "] has been updated. Trying to subscribe system[" +
                            scenario.getSystemcode() + "]'s circuitBreak policy.");
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                continue;
            }
        }
    }

    private void updateScenarios(IDataManager dataManager) throws RemotingException {
        // Lazy consumers keep the keys they gathered on demand instead of taking the relation set.
        if (getURI().isLazy()) {
            return;
        }

        // The discovery key set becomes exactly the keys of the current consumer relations.
        discovery.keys(dataManager.getConsumerRelations().keySet());

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("刷新场景调用集合。%s", discovery.keys()));
        }
    }

    protected void updateSystems(IDataManager dataManager) throws RemotingException {
        // The new sets are built without holding the lock, so check is blocked only while contents
        // are swapped.
        Set<String> forbidproviderSet = new HashSet<String>();
        Set<String> forbidSystem = new HashSet<>();
        for (String key : discovery.keys()) {
            Scenarios scenarios = dataManager.getScenarios(key);

            // A missing or unusable scenario is forbidden as a provider, and its system is not
            // examined.
            if (scenarios == null || !scenarios.isUseable()) { // 场景被禁用
                forbidproviderSet.add(key);
                continue;
            }

            // The provider system's properties are subscribed so its SystemBean can be read; a
            // missing bean does not forbid the key.
            subscribeSystem(scenarios.getSystemcode(),
                    new String[]{ NodeTree.toSystemPropertiesPath() });
            SystemBean systemBean = dataManager.getSystemBean(scenarios.getSystemcode());
            if (systemBean != null && !systemBean.isUseable()) {
                forbidSystem.add(key);
            }
        }
        try {
            // Clear and refill happen under one write lock, so readers in check see either the old
            // or the new contents of both sets.
            _lock_.writeLock().lock();
            this.forbidSystem.clear();
            forbidprovider.clear();
            forbidprovider.addAll(forbidproviderSet);
            this.forbidSystem.addAll(forbidSystem);
        } finally {
            _lock_.writeLock().unlock();
        }
        // Discovery is told only about forbidden providers; forbidden systems are enforced by
        // check alone.
        discovery.lock(forbidproviderSet);
    }

    /**
     * 每次的loadbalance之前都需要进行调用，进行服务端实例的过滤.
     *
     * @see cn.com.drabevia.asdk.core.remoting.loadbalance.InstancesFilter#getFilteredListOfServers(java.util.List)
     */
    @Override
    public List<ServerInstance> getFilteredListOfServers(List<ServerInstance> servers) {
        // The superclass filter runs first; an empty result is returned unchanged.
        servers = super.getFilteredListOfServers(servers);
        if (servers.isEmpty()) { // 如果为空的情况下，按照正常模式进行执行。
            return servers;
        }
        ServerInstance first = servers.get(0);
        // The first instance's identify is split on "/", and at least four parts are needed:
        // "svc/1.0/sc01/1.0" gives service svc, version 1.0, scenario sc01 and version 1.0, while
        // "svc/1.0" returns the list unfiltered.
        String[] vs = first.identify().split("/");
        if (vs.length < 4) {
            return servers;
        }
        Holder holder = getHolder(first.identify(), vs[0], vs[1], vs[2], vs[3]);
        // All instances are filtered by the permission checker of the first instance's scenario
        // holder.
        return holder.permission.getFilteredListOfServers(servers);
    }

    /**
     * 调用前检查场景以及系统是否被禁用.
     *
     * @throws RemotingException 场景或系统被禁用时抛出
     */
    @Override
    public void check(String service, String serviceVersion, String scenario, String scenarioVersion, Invocation invocation, IContext ctx) throws RemotingException {
        // The key has the same form as those stored by updateSystems, so lookups match the
        // forbidden sets.
        String key = StringUtils.toBuildScenariosKey(service, serviceVersion, scenario, scenarioVersion);
        // 存在锁定服务，直接抛出异常。
        _lock_.readLock().lock();
        try {
            // A forbidden provider is reported first, so a key present in both sets raises
            // SDK1530.
            if (forbidprovider.contains(key)) {
                RemotingException exception = buildException(SDKErrorCode.SDK1530, service,
                        serviceVersion, scenario, scenarioVersion);
                throw exception;
            }
            // Read under the read lock, so updateSystems cannot change the contents during the
            // lookup.
            Set<String> forbidSystem = this.forbidSystem;
            if (forbidSystem.contains(key)) {
                RemotingException exception = buildException(SDKErrorCode.SDK1536, service,
                        serviceVersion, scenario, scenarioVersion);
                throw exception;
            }
        } finally {
            _lock_.readLock().unlock();
        }
    }

    /** 针对每个服务名、场景码的权限信息,只存储权限校验对象的引用 */
    private static class Holder {
        /** 服务码 */
        private final String                                service;
        /** 服务版本 */
        private final String                                serviceVersion;
        /** 场景码 */
        private final String                                scenario;
        /** 场景版本 */
        private final String                                scenarioVersion;
        /**
         * 权限检查者
         */
        private PermissionChecker<? extends ServiceInstance> permission;
        /**
         * 系统校验
         */
        private IChecker                                    system;

        /**
         * The four identifiers are fixed at construction, while the permission and system checkers
         * are filled in afterwards by getHolder.
         */
        public Holder(String service, String serviceVersion, String scenario,
                String scenarioVersion) {
            this.service = service;
            this.serviceVersion = serviceVersion;
            this.scenario = scenario;
            this.scenarioVersion = scenarioVersion;
        }

        /**
         * 以服务码，服务版本，场景码，场景版本作为holders的key.
         * 
         * @return the key
         */
        public String toKey() {
            // This key is used as the map key on insert, in the same format as check builds.
            return StringUtils.toBuildScenariosKey(service, serviceVersion, scenario,
                    scenarioVersion);
        }

    }

    @Override
    public void destroy() {
        // Load-balance resources are released before the superclass is torn down.
        destroyMeta(this);
        super.destroy();
    }

    @Override
    public Protocol<CONTEXT> protocol() {
        // The protocol is that of the wrapped invoker.
        return invoker.protocol();
    }

    /**
     * A null meta is ignored; each of the three rebuilders is destroyed independently of the
     * others.
     */
    private static void destroyMeta(ILoadBalancerMeta<?, ? extends ServerInstance> meta) {
        if (meta == null) {
            return;
        }
        destroyRebuilder(meta.getLoadBalance());
        destroyRebuilder(meta.getLbRetryPolicyFactory());
        destroyRebuilder(meta.getBackOffPolicyFactory());
        if (static_logger.isInfoEnabled()) {
            static_logger.info("成功关闭负载重试相关资源！");
        }
    }

    private static void destroyRebuilder(IRebuild<?> rebuilder) {
        if (rebuilder == null) {
            return;
        }
        try {
            // Any Throwable is caught and logged, so one failing factory does not stop the
            // remaining ones from being destroyed.
            rebuilder.destroy();
        } catch (Throwable e) {
            static_logger.error("Failed to destroy " + rebuilder.getClass().getName() + ". ", e);
        }
    }
}
