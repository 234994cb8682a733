package cn.com.drabevia.asdk.core;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.common.lifecycle.ILifecycle;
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
import cn.com.drabevia.asdk.core.configuration.bean.Scenarios;
import cn.com.drabevia.asdk.core.configuration.bean.ServiceSetting;
import cn.com.drabevia.asdk.core.configuration.bean.SystemBean;
import cn.com.drabevia.asdk.core.remoting.DataStateListener;
import cn.com.drabevia.asdk.core.remoting.Rule;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 配置中心发送
 *
 */
public interface IDataManager extends ILifecycle {

    /**
     * ESB通信参数信息，配置、注册中心发生变化后刷新
     *
     * @param uri esb通信uri
     */
    void attachRuntimeConfig(URI uri);

    /**
     * 当配置数据更新后，会将数据存入内存中
     *
     * @param beans 配置集合
     */
    void dataReceived(List<NotifyBean> beans);

    /**
     * 获取调用场景的具体配置信息
     *
     * @param consumerSystem  调用的系统
     * @param consumerService 调用的服务
     * @param providerSystem  被调用的系统
     * @param providerService 被调用的服务
     * @return 调用场景的具体配置信息
     */
    Scenarios getScenarios(String consumerSystem, String consumerService, String providerSystem, String providerService);

    /**
     * 获取调用场景的具体配置信息
     *
     * @param scenarioKey 调用场景
     * @return 调用场景的具体配置信息
     */
    Scenarios getScenarios(String scenarioKey);

    /**
     * 所有的调用场景
     *
     * @return Map
     */
    Map<String, Scenarios> allScenarios();

    /**
     * 获取场景指定的交易路由规则
     *
     * @param consumerSystem  调用的系统
     * @param consumerService 调用的服务
     * @param providerSystem  被调用的系统
     * @param providerService 被调用的服务
     * @param scenario        场景编排编码
     * @return Rule 路由规则
     */
    Rule getScenariosRoute(String consumerSystem, String consumerService, String providerSystem, String providerService, String scenario);

    /**
     * 通过ESB缓存键获取动态编排内某一节点的路由规则
     *
     * @param scenariosRuleKey 场景路由key
     * @return 动态编排内某一节点的路由规则
     */
    Rule getScenariosRoute(String scenariosRuleKey);

    /**
     * 所有的调用者配置
     *
     * @return Map
     */
    Map<String, OperationConsumer> getConsumerRelations();

    /**
     * 获取某个ESB调用者的配置
     *
     * @param consumerSystem  调用者的系统
     * @param consumerService 调用者的服务
     * @param providerSystem  被调用者的系统
     * @param providerService 被调用者的服务
     * @return 某个ESB调用者的配置
     */
    OperationConsumer getConsumerRelation(String consumerSystem, String consumerService, String providerSystem, String providerService);

    /**
     * @param system    系统
     * @param service   服务
     * @param operation 服务操作
     * @param virScena  虚拟业务
     * @param callType  自己调用自己,场景调自己,系统间调用
     * @return a {@link cn.com.drabevia.asdk.core.configuration.bean.OperationProvider} object
     */
    OperationProvider getOperationProvider(String system, String service, String operation,
                                           String virScena, String callType);

    /**
     * 获取操作提供者集合
     *
     * @param system     系统
     * @param service    服务名
     * @param operation  操作名
     * @param callerType 调用类型 0为系统调系统，1为系统调场景
     * @return a {@link java.util.Map} object
     */
    Map<String, OperationProvider> getOperationProvider(String system, String service, String operation,
                                                        String callerType);

    /**
     * 获取提供者系统信息
     *
     * @param system 系统名
     * @return a {@link cn.com.drabevia.asdk.core.configuration.bean.SystemBean} object
     */
    SystemBean getSystemBean(String system);

    /**
     * 获取系统下的提供者集合
     *
     * @param system 系统
     * @return a {@link java.util.List} object
     */
    List<URI> getSystemProviders(String system);

    /**
     * 系统提供方交易整体流控
     *
     * @param system 提供者系统
     * @return List
     */
    List<FlowControl> getSystemProviderWholeFlowctl(String system);

    /**
     * 系统提供方渠道流控
     *
     * @param system 提供者系统
     * @param chanl  渠道
     * @return List
     */
    List<FlowControl> getSystemProviderChannelFlowctl(String system, String chanl);

    /**
     * 系统提供方分组整体流控
     *
     * @param system 提供者系统
     * @return List
     */
    List<FlowControl> getSystemProviderGroupWholeFlowctl(String system);

    /**
     * 系统提供方分组渠道流控
     *
     * @param system 提供者系统
     * @param chanl  渠道
     * @return List
     */
    List<FlowControl> getSystemProviderGroupChannelFlowctl(String system, String chanl);

    /**
     * 系统消费方交易整体流控
     *
     * @param system 消费者系统
     * @return List
     */
    List<FlowControl> getSystemConsumerWholeFlowctl(String system);

    /**
     * 系统消费方渠道流控
     *
     * @param system 消费者系统
     * @param chanl  渠道
     * @return List
     */
    List<FlowControl> getSystemConsumerChannelFlowctl(String system, String chanl);

    /**
     * 系统消费方分组交易整体流控
     *
     * @param system 消费者系统
     * @return List
     */
    List<FlowControl> getSystemConsumerGroupWholeFlowctl(String system);

    /**
     * 系统消费方分组渠道流控
     *
     * @param system 消费者系统
     * @param chanl  渠道
     * @return List
     */
    List<FlowControl> getSystemConsumerGroupChannelFlowctl(String system, String chanl);

    /**
     * 获取系统下的负载均衡策略
     *
     * @param system 系统
     * @return a {@link cn.com.drabevia.asdk.core.configuration.bean.LoadBalance} object
     */
    LoadBalance getSystemLoadbalance(String system);


    /**
     * 获取系统下所有服务
     *
     * @param system 系统
     * @return a {@link java.util.Set} object
     */
    Set<DynamicService> getSystemServices(String system);

    /**
     * 获取操作调用场景的交易整体流控
     *
     * @param system    系统
     * @param service   服务名
     * @param operation 操作名
     * @param scenario  调用场景
     * @return List
     */
    List<FlowControl> getScenariosWholeFlowctl(String system, String service, String operation, String scenario);

    /**
     * 获取操作调用场景的渠道流控
     *
     * @param system    系统
     * @param service   服务名
     * @param operation 操作名
     * @param scenario  调用场景
     * @param chanl     渠道
     * @return List
     */
    List<FlowControl> getScenariosChannelFlowctl(String system, String service, String operation, String scenario, String chanl);

    /**
     * 获取服务整体交易流控
     *
     * @param system  系统
     * @param service 服务
     * @return List
     */
    List<FlowControl> getServiceWholeFlowctl(String system, String service);

    /**
     * 获取服务渠道流控
     *
     * @param system  系统
     * @param service 服务
     * @param chanl   渠道
     * @return List
     */
    List<FlowControl> getServiceChannelFlowctl(String system, String service, String chanl);

    /**
     * 根据检索Key获取流控
     *
     * @param key 检索Key
     * @return List
     */
    List<FlowControl> getFlowctl(String key);

    /**
     * Get circuitBreak configuration according to consumer invokeSystem, consumer invokeService,
     * consumer operation, consumer scenario, provider invokeSystem, provider invokeService and provider operation
     *
     * @param consumerInvokeSystem  consumer invokeSystem
     * @param consumerInvokeService consumer invokeService
     * @param consumerOperation     consumer operation
     * @param consumerScenario      consumer scenario
     * @param providerInvokeSystem  provider invokeSystem
     * @param providerInvokeService provider invokeService
     * @param providerOperation     provider operation
     * @return circuitBreak configuration
     */
    List<Circuitbreak> getCircuitbreak(String consumerInvokeSystem, String consumerInvokeService, String consumerOperation, String consumerScenario,
                                       String providerInvokeSystem, String providerInvokeService, String providerOperation);
    /**
     * Get circuitBreak configuration according to scenarios Key
     *
     * @param scenariosCircuitKey the circuitBreak Key of scenarios
     * @return circuitBreak configuration
     */
    EsbCircuitBreak getScenariosCircuitBreak(String scenariosCircuitKey);

    /**
     * Get circuitBreak configuration according to provider system Key
     *
     * @param systemCircuitName the circuitBreak Key of provider system
     * @return circuitBreak configuration
     */
    EsbCircuitBreak getProviderSystemCircuitBreak(String systemCircuitName);

    /**
     * Get priority setting of system according to system key
     *
     * @param system system
     * @return priority setting
     */
    Priority getSystemPriority(String system);

    /**
     * 获取服务级别监控，包括全局级别监控配置的合并
     *
     * @param system  系统
     * @param service 服务
     * @return MonitorBean
     */
    MonitorBean getServiceMonitor(String system, String service);

    /**
     * 获取场景级别监控，包括全局级别监控配置的合并
     *
     * @param system    系统
     * @param service   服务
     * @param operation 操作
     * @param scenario  场景
     * @return MonitorBean
     */
    MonitorBean getScenarioMonitor(String system, String service,
                                   String operation, String scenario);

    /**
     * <p>getServiceSetting.</p>
     *
     * @param system  a {@link java.lang.String} object
     * @param service a {@link java.lang.String} object
     * @return a ServiceSetting object
     */
    ServiceSetting getServiceSetting(String system, String service);

    /**
     * 获取全局监控配置
     *
     * @return a {@link cn.com.drabevia.asdk.core.configuration.bean.MonitorBean} object
     */
    MonitorBean getGlobalMonitor();

    /**
     * 获取系统级别监控配置
     *
     * @param systemName a {@link java.lang.String} object
     * @return a {@link cn.com.drabevia.asdk.core.configuration.bean.MonitorBean} object
     */
    MonitorBean getSystemMonitor(String systemName);

    /**
     * <p>getSleuthConfig.</p>
     *
     * @param system a {@link java.lang.String} object
     * @return a {@link java.lang.String} object
     */
    String getSleuthConfig(String system);

    /**
     * <p>getGrayScaleConfig.</p>
     *
     * @param grayScaleId a {@link java.lang.String} object
     * @return a {@link cn.com.drabevia.asdk.core.configuration.bean.GrayScale} object
     */
    GrayScale getGrayScaleConfig(String grayScaleId);

    /**
     * <p>getOrgFlowConfig.</p>
     *
     * @param orgId a {@link java.lang.String} object
     * @return a {@link java.util.List} object
     */
    List<OrgFlow> getOrgFlowConfig(String orgId);

    /**
     * 根据消费者系统以及提供者系统获取增量调用关系
     *
     * @param consumerSystem a {@link String}
     * @param providerSystem a {@link String}
     * @return a {@link cn.com.drabevia.asdk.core.configuration.bean.ConsumerRelationSwitch}
     */
    ConsumerRelationSwitch getConsumerRelationSwitch(String consumerSystem,String providerSystem);

    /**
     * 获取增量黑名单
     *
     * @param consumerSystem a {@link String}
     * @param providerSystem a {@link String}
     * @return a {@link java.util.Map} object
     */
    Map<String, ConsumerRelation> getConsumerRelationBlackList(String consumerSystem, String providerSystem);

    /**
     * 获取增量白名单
     *
     * @param consumerSystem a {@link String}
     * @param providerSystem a {@link String}
     * @return a {@link java.util.Map} object
     */
    Map<String, ConsumerRelation> getConsumerRelationWhiteList(String consumerSystem, String providerSystem);

    /**
     * 服务必须是某系统的服务，系统必须是全局配置项的系统名。直接通过RPC提供注册和发布功能。
     *
     * @param system          系统名
     * @param service         服务名
     * @param listeningStates a {@link cn.com.drabevia.asdk.core.remoting.DataStateListener} object
     */
    void addServiceListener(String system, String service, DataStateListener listeningStates);

    /**
     * 移除指定服务下的监听器
     *
     * @param system         系统名
     * @param service        服务名
     * @param listeningState a {@link cn.com.drabevia.asdk.core.remoting.DataStateListener} object
     */
    void removeServiceListener(String system, String service, DataStateListener listeningState);

    /**
     * 操作必须是某系统某服务的某操作，系统和服务必须是全局配置项的服务名。直接通过RPC提供注册和发布功能。
     *
     * @param system          系统名
     * @param service         服务名
     * @param operation       操作名
     * @param callerType      调用类型：系统间使用0，跨系统使用1.
     * @param listeningStates a {@link cn.com.drabevia.asdk.core.remoting.DataStateListener} object
     */
    void addScenarioListener(String system, String service, String operation, String callerType, DataStateListener listeningStates);

    /**
     * 移除指定服务场景下的监听器
     *
     * @param system         系统名
     * @param service        服务名
     * @param operation      操作名
     * @param callerType     调用类型：系统间使用0，跨系统使用1.
     * @param listeningState a {@link cn.com.drabevia.asdk.core.remoting.DataStateListener} object
     */
    void removeScenarioListener(String system, String service, String operation, String callerType, DataStateListener listeningState);

    /**
     * <p>addSystemListener.</p>
     *
     * @param system          a {@link java.lang.String} object
     * @param listeningStates a {@link cn.com.drabevia.asdk.core.remoting.DataStateListener} object
     */
    void addSystemListener(String system, DataStateListener listeningStates);

    /**
     * <p>removeSystemListener.</p>
     *
     * @param system         a {@link java.lang.String} object
     * @param listeningState a {@link cn.com.drabevia.asdk.core.remoting.DataStateListener} object
     */
    void removeSystemListener(String system, DataStateListener listeningState);

    /**
     * <p>addGlobalListener.</p>
     *
     * @param listeningStates a {@link cn.com.drabevia.asdk.core.remoting.DataStateListener} object
     */
    void addGlobalListener(DataStateListener listeningStates);

    /**
     * <p>removeGlobalListener.</p>
     *
     * @param listeningState a {@link cn.com.drabevia.asdk.core.remoting.DataStateListener} object
     */
    void removeGlobalListener(DataStateListener listeningState);

    /**
     * 注册服务的元数据。元数据存在于检索key，包含不同的类型
     *
     * @param system     系统名
     * @param service    服务名
     * @param interests  注册的兴趣
     * @throws RemotingException 注册异常
     */
    void registryServiceInterests(String system, String service, String... interests) throws RemotingException;

    /**
     * 注册编排的元数据。元数据存在于检索key，包含不同的类型
     *
     * @param system    系统名
     * @param service   服务名
     * @param operation 操作名
     * @param callType  0 系统间调用。 1 跨系统调用
     * @param interests 兴趣集合
     * @throws RemotingException 注册异常
     */
    void registryScenariosInterests(String system, String service, String operation, String callType, String... interests) throws RemotingException;

    /**
     * <p>registrySystemInterests.</p>
     *
     * @param system    a {@link java.lang.String} object
     * @param interests a {@link java.lang.String} object
     * @throws RemotingException 注册异常
     */
    void registrySystemInterests(String system, String... interests) throws RemotingException;

    /**
     * <p>registryGlobalInterests.</p>
     *
     * @param interests a {@link java.lang.String} object
     * @throws RemotingException 注册异常
     */
    void registryGlobalInterests(String... interests) throws RemotingException;

    /**
     * <p>isGlobalEnabled.</p>
     *
     * @return a boolean
     */
    boolean isGlobalEnabled();

    /**
     * <p>isSystemEnabled.</p>
     *
     * @param system a {@link java.lang.String} object
     * @return a boolean
     */
    boolean isSystemEnabled(String system);

    /**
     * <p>isServiceEnabled.</p>
     *
     * @param system  a {@link java.lang.String} object
     * @param service a {@link java.lang.String} object
     * @return a boolean
     */
    boolean isServiceEnabled(String system, String service);

    /**
     * <p>isScenarioEnabled.</p>
     *
     * @param system    a {@link java.lang.String} object
     * @param service   a {@link java.lang.String} object
     * @param operation a {@link java.lang.String} object
     * @param scenario  a {@link java.lang.String} object
     * @return a boolean
     */
    boolean isScenarioEnabled(String system, String service, String operation, String scenario);

    /**
     * Chooses between whole-traffic limits and per-channel limits. It matches the paired Whole and
     * Channel flow-control getters above, which exist at the system, group and service levels.
     */
    enum FlowCtlType {
        /**
         * 系统级/服务级流控
         */
        WHOLE,
        /**
         * 系统级/服务级渠道流控
         */
        CHANNEL
    }

}
