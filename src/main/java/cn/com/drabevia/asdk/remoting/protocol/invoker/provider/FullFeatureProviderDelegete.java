/*
 * A provider-side delegate for full running mode: it forwards business calls unchanged to the
 * wrapped invoker, and when a config manager is present it subscribes to system, global and
 * service configuration paths. As a DataStateListener, its event method gets a set of change
 * events and, for each one it knows, reads the current data back from the data manager. It then
 * pushes that data into the FlowCtrlInfoManager built for this system code, into the
 * PriorityService looked up by system code, into the sleuth config, or into the health indicator.
 * The system code is captured once at construction, and each refresh rechecks it for blank before
 * reading.
 */
package cn.com.drabevia.asdk.remoting.protocol.invoker.provider;

import cn.com.drabevia.asdk.common.NodeTree;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.common.util.URIUtils;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.Modifies;
import cn.com.drabevia.asdk.core.configuration.bean.FlowControl;
import cn.com.drabevia.asdk.core.configuration.bean.Priority;
import cn.com.drabevia.asdk.core.configuration.bean.ServiceSetting;
import cn.com.drabevia.asdk.core.configuration.bean.SleuthConfigBean;
import cn.com.drabevia.asdk.core.registry.DiscoveryClient;
import cn.com.drabevia.asdk.core.registry.health.HealthIndicator;
import cn.com.drabevia.asdk.core.remoting.DataStateListener;
import cn.com.drabevia.asdk.core.remoting.Event;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.Protocol;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.remoting.flowconctrol.FlowCtrlInfoManager;
import cn.com.drabevia.asdk.remoting.flowconctrol.PriorityService;
import cn.com.drabevia.asdk.remoting.protocol.DefaultHealthIndicator;
import cn.com.drabevia.asdk.remoting.protocol.invoker.DefaultContext;
import cn.com.drabevia.asdk.remoting.protocol.invoker.DelegateInvoker;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

class FullFeatureProviderDelegete<T, CONTEXT extends DefaultContext> extends DelegateInvoker<T, CONTEXT> implements DataStateListener {

    private String systemCode;
    private Protocol<CONTEXT> protocol;
    /**
     * Built once per delegate for the system code; each refresh passes it the source strings of
     * the flow-control entries or the provider URI strings.
     */
    private FlowCtrlInfoManager flowCtrlInfoManager = null;
    /**
     * Written by setHealthIndicator and read by updateHealthIndicator, which also runs from event
     * callbacks; volatile makes the latest reference visible to whichever thread handles the
     * event.
     */
    private volatile HealthIndicator healthIndicator;

    public FullFeatureProviderDelegete(Protocol<CONTEXT> protocol, Invoker<T, CONTEXT> invoker, IDataManager _dataManager, DiscoveryClient _discoveryClient) {
        super(invoker, _dataManager, _discoveryClient);
        this.protocol = protocol;
        // Reads uri right after the superclass constructor returns, so a null uri fails
        // construction here. The value stored in systemCode is fixed from now on and is what most
        // refreshes pass to the managers.
        this.flowCtrlInfoManager = new FlowCtrlInfoManager(systemCode = uri.getSystemCode());
    }

    /**
     * 业务调用，直接转发给被代理的调用者
     */
    @Override
    public final Result invoke(Invocation invocation, CONTEXT ctx) throws RemotingException {
        // No flow control is applied on this path; the wrapped invoker's result, or its exception,
        // passes through unchanged.
        Result result = invoker.invoke(invocation, ctx);
        return result;
    }

    /**
     * it should override this in some child class, And call the super class when necessary
     *
     * @throws RemotingException
     */
    @Override
    protected void registerSystem() throws RemotingException {
        // Without a config manager nothing is subscribed, and the delegate only forwards calls.
        if (!hasConfigManager()) {
            return;
        }
        // Subscribes the system code to the priority, flow-control and provider paths that event's
        // refresh methods read back, plus the dynamic service and monitor paths.
        subscribeSystem(uri.getSystemCode(),
                new String[]{
                        // 系统优先级
                        NodeTree.toSystemPriorityPath(),
                        // 系统渠道流控配置路径
                        NodeTree.toSystemProviderChannelsFlowctlPath(),
                        // 工厂组流控
                        NodeTree.toSystemProviderPhysicalFlowctlPath(),
                        // 工厂组渠道流控
                        NodeTree.toSystemProviderPhysicalChlFlowctlPath(),
                        // 工厂提供者列表
                        NodeTree.toSystemProvidersPath(),
                        // 系统流控配置路径
                        NodeTree.toSystemProviderWholeFlowctlPath(),
                        NodeTree.toSystemProviderDynamicServicePath(),
                        NodeTree.toSystemMonitor()});
    }

    /**
     * it should override this in some child class, And call the super class when necessary
     *
     * @throws RemotingException
     */
    @Override
    protected void registerGlobal() throws RemotingException {
        if (!hasConfigManager()) {
            return;
        }
        try {

            // Adds this object as a global listener so that event receives global changes, then
            // registers interest in the global sleuth and monitor paths.
            dataManager.addGlobalListener(this);
            dataManager.registryGlobalInterests(
                    NodeTree.toGlobalSleuthPath(),
                    NodeTree.toGlobalMonitorPath());
        } catch (RemotingException e) {
            // The failure is only logged at warn with the cause's message and is not rethrown, so
            // the caller carries on without global subscriptions.
            logger.warn(String.format("全局路径订阅失败。[%s]", e.getCause().getMessage()));
        }
    }

    @Override
    public void event(Set<Event> events, IDataManager manager, Modifies modifies) {
        // The guard skips formatting the whole event set when debug logging is off.
        if(logger.isDebugEnabled()) {
            logger.debug(String.format("配置更新事件:%s", events));
        }
        // Each event type is tested on its own, so a set holding several types runs every matching
        // refresh, in this fixed order. Each refresh has its own try/catch, so one failing refresh
        // is logged and does not stop the later ones.
        if (events.contains(Event.PROVIDER_FLOWCONTROL)) {
            try {
                this.refreshOperationSysFlowcontrol(dataManager);
            } catch (RemotingException e) {
                logger.error("刷新提供者系统流控配置时发生异常.", e);
            }
        }
        if (events.contains(Event.CHANNEL_FLOWCONTROL)) {
            try {
                this.refreshOperationChlFlowcontrol(dataManager);
            } catch (RemotingException e) {
                logger.error("刷新提供者渠道流控配置时发生异常.", e);
            }
        }
        if (events.contains(Event.PHYSICAL_GROUP_FLOWCONTROL)) {
            try {
                this.refreshOperationPhysicalFlowctrl(dataManager);
            } catch (RemotingException e) {
                logger.error("刷新物理分组流控配置时发生异常.", e);
            }
        }
        if (events.contains(Event.PHYSICAL_GROUP_CHL_FLOWCONTROL)) {
            try {
                this.refreshOperationPhysicalChlFlowctrl(dataManager);
            } catch (RemotingException e) {
                logger.error("刷新物理分组渠道流控配置时发生异常.", e);
            }
        }
        if (events.contains(Event.PRIORITY)) {
            try {
                this.refreshPriority(dataManager);
            } catch (RemotingException e) {
                logger.error("刷新优先级配置时发生异常.", e);
            }
        }
        if (events.contains(Event.PROVIDER)) {
            try {
                this.refreshProviders(dataManager);
            } catch (RemotingException e) {
                logger.error("刷新提供者列表时发生异常.", e);
            }
        }
        // sleuth
        if (events.contains(Event.SLEUTH)) {
            // Reads the sleuth config stored under the global key and hands the raw string to the
            // inherited updateSleuthConfig.
            String sleuthConfig = dataManager.getSleuthConfig(SleuthConfigBean.toGlobalKey());
            this.updateSleuthConfig(sleuthConfig);
        }
        // service.properties
        if (events.contains(Event.SERVICE_PROPERTIES)) {
            // A service-properties change re-applies the health settings, the same way
            // setHealthIndicator does.
            this.updateHealthIndicator();
        }
    }

    /***
     * 渠道流控信息刷新
     *
     * @param dataManager
     * @throws RemotingException
     */
    private void refreshOperationChlFlowcontrol(IDataManager dataManager) throws RemotingException {
        // With a blank system code there is nothing to look up, so the refresh is skipped.
        if (StringUtils.isBlank(uri.getSystemCode())) {
            return;
        }
        List<FlowControl> flowControls = dataManager.getSystemProviderChannelFlowctl(uri.getSystemCode(), null);
        // On a null or empty list the manager is not called, so whatever it held from an earlier
        // refresh is left as is.
        if (flowControls == null || flowControls.size() == 0) {
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("未找到系统[%s]的渠道流控配置", uri.getSystemCode()));
            }
            return;
        }
        // Only each entry's source string reaches the manager, via toSourceURI; the channel, max
        // flow, strategy and switch are used only for the debug log below.
        flowCtrlInfoManager.refreshSysChlFlowcontrol(systemCode, toSourceURI(flowControls));
        if (logger.isDebugEnabled()) {
            for (FlowControl flow : flowControls) {
                StringBuilder builder = new StringBuilder();
                builder.append(String.format("渠道[%s]的流控策略变更。", flow.getChannel()));
                Integer maxflow = flow.getMaxFlow();
                builder.append(String.format("最大请求数：%s", maxflow));
                String strategy = flow.getStrategy();
                builder.append(String.format(", 流控策略：%s", strategy));
                Boolean usable = flow.isUseable();
                // A null switch value is logged as off; only Boolean.TRUE prints as on.
                builder.append(String.format(", 开关：%s", usable != null && usable.booleanValue() ? "开" : "关"));
                logger.debug(builder.toString());
            }
        }
    }

    /***
     * 物理分组流控信息刷新
     *
     * @param dataManager
     * @throws RemotingException
     */
    private void refreshOperationPhysicalFlowctrl(IDataManager dataManager) throws RemotingException {
        // Same blank-code guard as the other refreshes.
        if (StringUtils.isBlank(uri.getSystemCode())) {
            return;
        }
        List<FlowControl> flowControls = dataManager.getSystemProviderGroupWholeFlowctl(uri.getSystemCode());
        // An empty physical-group list leaves the manager untouched, like the channel refresh.
        if (flowControls == null || flowControls.size() == 0) {
            return;
        }
        // Passes the live uri system code, while the sibling refreshes pass the systemCode field
        // captured at construction.
        flowCtrlInfoManager.refreshPhyGrpFlowcontrol(uri.getSystemCode(), toSourceURI(flowControls));
        if (logger.isDebugEnabled()) {
            for (FlowControl flow : flowControls) {
                StringBuilder builder = new StringBuilder();
                String physicalgroup = flow.getPhysicalgroup();
                builder.append(String.format("物理分组[%s]的流控策略变更。", physicalgroup));
                Integer maxflow = flow.getMaxFlow();
                builder.append(String.format("最大请求数：%s", maxflow));
                String strategy = flow.getStrategy();
                builder.append(String.format(", 流控策略：%s", strategy));
                Boolean usable = flow.isUseable();
                builder.append(String.format(", 开关：%s", usable != null && usable.booleanValue() ? "开" : "关"));
                logger.debug(builder.toString());
            }
        }
    }

    /**
     * Keeps list order and size one-to-one with the input: duplicates stay, and a null source is
     * added as null. For example, three entries give a three-element list of their sources.
     */
    private List<String> toSourceURI(List<FlowControl> flowControls) {
        List<String> source = new ArrayList<String>();
        for (FlowControl flow : flowControls) {
            source.add(flow.getSource());
        }
        return source;
    }

    /***
     * 物理分组渠道流控信息刷新
     *
     * @param dataManager
     * @throws RemotingException
     */
    private void refreshOperationPhysicalChlFlowctrl(IDataManager dataManager) throws RemotingException {
        if (StringUtils.isBlank(uri.getSystemCode())) {
            return;
        }

        // The second argument is passed as null, as in the channel refresh.
        List<FlowControl> flowControls = dataManager.getSystemProviderGroupChannelFlowctl(uri.getSystemCode(), null);
        if (flowControls == null || flowControls.size() == 0) {
            return;
        }
        // Physical-group channel rules go through their own manager method, separate from the
        // group-wide rules.
        flowCtrlInfoManager.refreshPhyGrpChlFlowcontrol(systemCode, toSourceURI(flowControls));
        if (logger.isDebugEnabled()) {
            for (FlowControl flow : flowControls) {
                StringBuilder builder = new StringBuilder();
                String physicalgroup = flow.getPhysicalgroup();
                // Each debug line names both the physical group and the channel, since these rules
                // are keyed by the pair.
                builder.append(String.format("物理分组[%s]渠道[%s]的流控策略变更。",
                        physicalgroup, flow.getChannel()));
                Integer maxflow = flow.getMaxFlow();
                builder.append(String.format("最大请求数：%s", maxflow));
                String strategy = flow.getStrategy();
                builder.append(String.format(", 流控策略：%s", strategy));
                Boolean usable = flow.isUseable();
                builder.append(String.format(", 开关：%s", usable != null && usable.booleanValue() ? "开" : "关"));
                logger.debug(builder.toString());
            }
        }
    }

    /***
     * 提供者
     *
     * @param dataManager
     * @throws RemotingException
     */
    private void refreshProviders(IDataManager dataManager) throws RemotingException {
        // Blank system code skips the refresh.
        if (StringUtils.isBlank(uri.getSystemCode())) {
            return;
        }
        List<String> uris = new ArrayList<String>();
        // The loop variable shadows the uri field, so this.uri is needed to read the system code.
        // Each provider is turned into a string by encoding the URI and then decoding that text.
        for (URI uri : dataManager.getSystemProviders(this.uri.getSystemCode())) {
            uris.add(URIUtils.toDecode(URI.encode(uri)));
        }
        // Unlike the flow-control refreshes there is no empty check, so an empty provider list is
        // still passed on to the manager.
        flowCtrlInfoManager.refreshProviders(systemCode, uris);
    }

    /***
     * 系统流控信息刷新
     *
     * @param dataManager
     * @throws RemotingException
     */
    private void refreshOperationSysFlowcontrol(IDataManager dataManager) throws RemotingException {
        if (StringUtils.isBlank(uri.getSystemCode())) {
            return;
        }
        // Reads the whole-system flow-control entries for this system code.
        List<FlowControl> flowControls = dataManager.getSystemProviderWholeFlowctl(uri.getSystemCode());
        // A null or empty list leaves the manager's system rules unchanged.
        if (flowControls == null || flowControls.size() == 0) {
            return;
        }
        flowCtrlInfoManager.refreshSysFlowcontrol(systemCode, toSourceURI(flowControls));
        if (logger.isDebugEnabled()) {
            for (FlowControl flow : flowControls) {
                StringBuilder builder = new StringBuilder();
                // Every log line names the system code rather than a channel or group, because
                // these rules cover the whole system.
                builder.append(String.format("系统全局[%s]的流控策略变更。", uri.getSystemCode()));
                Integer maxflow = flow.getMaxFlow();
                builder.append(String.format("最大请求数：%s", maxflow));
                String strategy = flow.getStrategy();
                builder.append(String.format(", 流控策略：%s", strategy));
                Boolean usable = flow.isUseable();
                builder.append(String.format(", 开关：%s", usable != null && usable.booleanValue() ? "开" : "关"));
                logger.debug(builder.toString());
            }
        }

    }

    /***
     * 优先级信息刷新
     *
     * @param dataManager
     * @throws RemotingException
     */
    private void refreshPriority(IDataManager dataManager) throws RemotingException {
        if (StringUtils.isBlank(uri.getSystemCode())) {
            return;
        }
        // A null priority means no configured priority, and the PriorityService keeps its current
        // values.
        Priority priority = dataManager.getSystemPriority(uri.getSystemCode());
        if (priority == null) {
            return;
        }
        // The message is built whether or not debug is enabled; only the logging at the end is
        // guarded.
        StringBuilder builder = new StringBuilder();
        builder.append(String.format("系统[%s]全局优先级变更。", uri.getSystemCode()));
        // The service is looked up by the systemCode field, and the four water levels plus the
        // switch are copied onto it one at a time.
        PriorityService priorityService = PriorityService.getInstance(systemCode);
        priorityService.setHhighpriority(priority.getHhighlevel());
        priorityService.setHlowprioprity(priority.getHlowlevel());
        priorityService.setMhighpriority(priority.getMhighlevel());
        priorityService.setMlowpriority(priority.getMlowlevel());
        priorityService.setUsable(priority.isUseable());

        builder.append(String.format("高优先级上水位:%s", priority.getHhighlevel()));
        builder.append(String.format(", 高优先级下水位:%s", priority.getHlowlevel()));
        builder.append(String.format(", 中优先级上水位:%s", priority.getMhighlevel()));
        builder.append(String.format(", 中优先级下水位:%s", priority.getMlowlevel()));
        if(logger.isDebugEnabled()){
            logger.debug(builder.toString());
        }
    }

    /**
     * it should override this in some child class, And call the super class when necessary
     *
     * @throws RemotingException
     */
    @Override
    protected void registerScenarios() throws RemotingException {
        // Beyond the config-manager check, no scenario paths are subscribed.
        if (!hasConfigManager()) {
            return;
        }
    }

    /**
     * it should override this in some child class, And call the super class when necessary
     *
     * @throws RemotingException
     */
    @Override
    protected void registerService() throws RemotingException {
        if (!hasConfigManager()) {
            return;
        }

        // Subscribes this service and version to the black list, white list, list switch and
        // service properties paths.
        subscribeService(uri.getService(), uri.getVersion(),
                new String[]{
                        // 黑名单配置
                        NodeTree.toServiceBlackListPath(),
                        // 白名单配置
                        NodeTree.toServiceWhiteListPath(),
                        // 名单开关
                        NodeTree.toServiceListSwitchPath(),
                        // 健康检查
                        NodeTree.toServicePropertiesPath()});
    }

    /**
     * 初始化必要的Key
     * it should override this in some child class, And call the super class when necessary
     *
     * @throws RemotingException
     */
    @Override
    protected void initializeKeys() throws RemotingException {
    }

    @Override
    public Protocol<CONTEXT> protocol() {
        return protocol;
    }

    @Override
    public void setHealthIndicator(HealthIndicator healthIndicator) {
        // Applies the current service settings right away, so a newly set indicator does not wait
        // for the next service-properties event.
        this.healthIndicator = healthIndicator;
        this.updateHealthIndicator();
    }

    /**
     * 按服务配置更新默认健康指示器，无配置时恢复默认值
     */
    private void updateHealthIndicator() {
        // Only a DefaultHealthIndicator is configured; any other implementation, or null, is left
        // untouched.
        if ((healthIndicator != null) && (healthIndicator instanceof DefaultHealthIndicator)) {
            DefaultHealthIndicator defaultHealthIndicator = (DefaultHealthIndicator) healthIndicator;
            // Without a config manager this is treated as having no setting, which leads to the
            // reset branch.
            ServiceSetting serviceSetting = hasConfigManager() ? dataManager.getServiceSetting(uri.getService(), uri.getVersion()) : null;
            if(serviceSetting == null){
                // With no service setting, the indicator goes back to its defaults rather than
                // keeping earlier values.
                defaultHealthIndicator.reset();
                if(logger.isInfoEnabled()){
                    logger.info("HealthIndicator has been reset to default");
                }
            }else{
                // The switch and the limit are both taken from the service setting.
                defaultHealthIndicator.setUsable(serviceSetting.isHealthUsable());
                defaultHealthIndicator.setLimit(serviceSetting.getHealthLimit());
                logger.info("HealthIndicator has been updated!(" + serviceSetting.isHealthUsable() + "," + serviceSetting.getHealthLimit() + ")");
            }
        }
    }

}
