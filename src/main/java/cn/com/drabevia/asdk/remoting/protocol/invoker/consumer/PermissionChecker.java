/*
 * Decides whether a consumer may call a service scenario and filters provider instances before
 * load balancing. getFilteredListOfServers looks up the scenario's physical group and routing rule
 * in the data manager. It keeps instances that pass the rule, the provider physical-group match
 * and the consumer physical-group match. Its mismatch sets are published under a write lock, and
 * only a filter run that left no servers publishes them non-empty. check reads those sets under a
 * read lock and fails fast with SDK1535 or SDK1532. When Environments.check allows it, check then
 * verifies the consumer relation, the scenario definition and its systemcode.
 */
package cn.com.drabevia.asdk.remoting.protocol.invoker.consumer;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.Environments;
import cn.com.drabevia.asdk.common.NodeTree;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.common.exception.SDKErrorCode;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.Modifies;
import cn.com.drabevia.asdk.core.configuration.bean.OperationConsumer;
import cn.com.drabevia.asdk.core.configuration.bean.Scenarios;
import cn.com.drabevia.asdk.core.remoting.DataStateListener;
import cn.com.drabevia.asdk.core.remoting.Event;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Rule;
import cn.com.drabevia.asdk.core.remoting.loadbalance.IChecker;
import cn.com.drabevia.asdk.core.remoting.loadbalance.InstancesFilter;
import cn.com.drabevia.asdk.core.remoting.loadbalance.ServerInstance;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 调度权限校验器
 * <p>
 */

public class PermissionChecker<T extends ServerInstance> implements DataStateListener, IChecker,
                                                        InstancesFilter<ServerInstance> {

    private static final Logger    logger             = LoggerFactory
                                                          .getLogger(PermissionChecker.class);

    /**
     * Scenario keys that the last filter run rejected on physical group, or, for non-generic
     * providers, on scenario codes. The set is replaced as a whole, not edited, after publication.
     */
    private Set<String>            physicGroupMisMatch    = new HashSet<>(0);
    /**
     * Scenario keys that the last filter run rejected on the routing rule; published the same way
     * as physicGroupMisMatch.
     */
    private Set<String>            ruleMisMatch           = new HashSet<>(0);

    /**
     * Guards the swap of the two mismatch sets: check reads under the read lock,
     * getFilteredListOfServers swaps under the write lock.
     */
    private ReadWriteLock          _lock_             = new ReentrantReadWriteLock(false);

    private final IDataManager     dataManager;
    private final String           service;
    private final String           serviceVersion;
    private final String           scenario;
    private final String           scenarioVersion;
    /**
     * Consumer URI: its lazy flag skips the relation check, and its physical group is the
     * consumer-side group used in filtering.
     */
    private final URI              uri;

    public PermissionChecker(IDataManager dataManager, String servcie, String serviceVersion, String scenario, String scenarioVersion,
                             URI uri) {
        this.dataManager = dataManager;
        this.service = servcie;
        this.serviceVersion = serviceVersion;
        this.scenario = scenario;
        this.scenarioVersion = scenarioVersion;
        this.uri = uri;
    }

    /**
     * Throws a RemotingException when the call must be refused and returns normally otherwise. The
     * key comes from the parameters, while error text uses the constructor fields. With no data
     * manager every call passes.
     */
    @Override
    public void check(String service, String serviceVersion,String scenario, String scenarioVersion, Invocation invocation,
                      IContext ctx) throws RemotingException {

        if (dataManager == null) {
            return;
        }
        String key = StringUtils.toBuildScenariosKey(service, serviceVersion, scenario, scenarioVersion);
        try {
            _lock_.readLock().lock();
            Set<String> physicGroupMisMatch = this.physicGroupMisMatch;
            // Non-empty only when the last filter run left no servers, so a refused group gives a
            // precise error instead of a later empty-list failure.
            if (physicGroupMisMatch.contains(key)) {
                RemotingException e = buildException(SDKErrorCode.SDK1535, "");
                throw e;
            }

            Set<String> ruleMisMatch = this.ruleMisMatch;
            if (ruleMisMatch.contains(key)) {
                RemotingException e = buildException(SDKErrorCode.SDK1532, "");
                throw e;
            }
            Scenarios scenarios = null;
            // The relation, scenario and systemcode checks run only when Environments.check
            // returns true for these coordinates.
            boolean env = Environments.check(service, serviceVersion, scenario, scenarioVersion);
            if (env) {
                checkRelation();
                scenarios = dataManager.getScenarios(key);
                if (scenarios == null) {
                    RemotingException e = buildException(SDKErrorCode.SDK1539,
                        "please check your configuration center on path:" + NodeTree.toScenarioPropertiesPath());
                    throw e;
                }
                // A scenario without a systemcode is treated like a missing scenario (SDK1539).
                checkSystemcode(scenarios);
            }
        } finally {
            _lock_.readLock().unlock();
        }

    }

    private void checkSystemcode(Scenarios sc) throws RemotingException {
        if (StringUtils.isBlank(sc.getSystemcode())) {
            RemotingException e = buildException(SDKErrorCode.SDK1539,
                "please check your configuration center on path:" + NodeTree.toScenarioPropertiesPath());
            throw e;
        }
    }

    /**
     * Returns the consumer relation for this checker's own service and scenario, or null for lazy
     * URIs, which skip the check. A null or empty relation map and a missing entry both raise
     * SDK1531; only the message text differs.
     */
    protected OperationConsumer checkRelation() throws RemotingException {
        if (uri.isLazy()) {
            return null;
        }
        Map<String, OperationConsumer> operationConsumerMap = dataManager.getConsumerRelations();
        if (operationConsumerMap == null || operationConsumerMap.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            builder.append(SDKErrorCode.SDK1531.getMessage());
            builder.append(" [");
            builder.append(StringUtils.toBuildNote(service, serviceVersion, scenario, scenarioVersion));
            builder.append(" ] ")
                    .append(", ").append("please check your configuration center on path:" + NodeTree.toSystemConsumerRelationPath());
            throw new RemotingException(SDKErrorCode.SDK1531, builder.toString());
        }
        // Uses Scenarios.toBuildkey, not the StringUtils builder used for the mismatch keys.
        String key = Scenarios.toBuildkey(service, serviceVersion, scenario, scenarioVersion);
        OperationConsumer operationConsumer = operationConsumerMap.get(key);
        if (operationConsumer == null) {
            RemotingException e = buildException(SDKErrorCode.SDK1531,
                "please check your configuration center on path:" + NodeTree
                    .toSystemConsumerRelationPath());
            throw e;
        }
        return operationConsumer;
    }

    /**
     * Builds the message as "<code message> [ <service/scenario note> ], <message>"; with an empty
     * message it ends in ", ".
     */
    protected RemotingException buildException(SDKErrorCode error, String message) {
        StringBuilder sb = new StringBuilder(64);
        sb.append(error.getMessage());
        sb.append(" [ ");
        sb.append(StringUtils.toBuildNote(service, serviceVersion, scenario, scenarioVersion));
        sb.append(" ]").append(", ").append(message);
        return new RemotingException(error, sb.toString());
    }

    /**
     * Builds a new list of the non-null instances that pass the checks; the input list is not
     * changed. Rejections add key to the given sets as a side effect.
     */
    private static <T extends ServerInstance> List<T> filter(String key, List<T> logicDevicelist, String physicalGroup,
                                     String consumerPhysicalGroup, Rule rule, Set<String> ruleMisMatch,
                                     Set<String> physicGroupMisMatch) {
        List<T> result = new ArrayList<>(logicDevicelist.size());
        for (T logicDevice : logicDevicelist) {
            if (logicDevice == null) {
                continue;
            }
            URI uri = logicDevice.uri();
            // && binds tighter than ||, so a key with "*" accepts every non-null instance.
            // Otherwise the rule and both group checks must pass, evaluated left to right with
            // short-circuit, so a rule mismatch skips the group checks.
            boolean match = checkEnv(key) || routerFilter(key, uri, rule, ruleMisMatch)
                    && chechMatch(uri, key, physicalGroup, physicGroupMisMatch, true)
                    && chechMatch(uri, key, consumerPhysicalGroup, physicGroupMisMatch, false);
            if (!match) {
                continue;
            }
            result.add(logicDevice);
        }
        return result;
    }

    /**
     * A "*" anywhere in the scenario key marks a wildcard that turns off filtering.
     */
    private static boolean checkEnv(String key) {
        return key.contains("*");
    }

    /**
     * An instance without a URI is rejected; with no rule every instance with a URI is accepted.
     */
    private static boolean routerFilter(String key, URI uri, Rule rule, Set<String> ruleMisMatch) {
        if (uri == null) {
            return false;
        }
        if (rule == null) {
            return true;
        }
        boolean match = rule.isMatch(uri);
        if (!match) {
            ruleMisMatch.add(key);
        }
        return match;
    }

    /**
     * isProvider only picks the wording of the warnings. For non-generic URIs physicalGroup is
     * ignored, so both calls from filter repeat the same scenario-code check.
     */
    private static boolean chechMatch(URI uri, String key, String physicalGroup, Set<String> physicalGroupSet, boolean isProvider) {
        // Non-generic providers match only when key equals one of the entries built by
        // getProviderScenariosCodes.
        if (!uri.getGeneric()) {
            Set<String> set = getProviderScenariosCodes(uri);
            if (!set.contains(key)) {
                physicalGroupSet.add(key);
                return false;
            }
            return true;
        } else {
            // Generic providers without the common service parameter are accepted without any
            // group check.
            if (uri.getParameter(Constants.COMMON_SERVICE_KEY) == null) {
                return true;
            }
            // Generic providers must serve a service that key starts with, unless their registry
            // name is "eureka_g" or "local".
            if (!key.startsWith(uri.getService()) && !"eureka_g".equals(uri.getRegistryName())
                    && !"local".equals(uri.getRegistryName())) {
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("当前提供者[%s]不提供目标服务类型:[%s]", uri, key));
                }
                return false;
            }
            String[] physicalURI = uri.getPhysicalGroups();
            // A "*" as the provider's first group, or as the required group, matches any group.
            if ("*".equals(physicalURI[0])) {
                return true;
            }
            if ("*".equals(physicalGroup)) {
                return true;
            }
            // A blank required group rejects the instance. It only logs and does not add key to
            // the mismatch set.
            if (StringUtils.isBlank(physicalGroup)) {
                if (isProvider) {
                    if (logger.isWarnEnabled()) {
                        logger.warn(String.format("当前提供者[%s]未设置物理分组", uri));
                    }
                } else {
                    if (logger.isWarnEnabled()) {
                        logger.warn(String.format("当前消费者未设置物理分组, 禁用提供者[%s]", uri));
                    }
                }
                return false;
            } else {
                // Case-insensitive match against any non-blank provider group: a required "GZ"
                // matches provider groups ["", "gz", "sh"].
                boolean matched = false;
                for (String group : physicalURI) {
                    if (StringUtils.isNotBlank(group)) {
                        if (physicalGroup.equalsIgnoreCase(group)) {
                            matched = true;
                            break;
                        }
                    }
                }
                if (!matched) {
                    physicalGroupSet.add(key);
                    if (logger.isWarnEnabled()) {
                        logger.warn(String.format("当前" + (isProvider ? "提供者" : "消费者") + "[%s]的物理分组[%s]不满足物理分组条件[%s]", uri,
                            uri.getPhysicalGroup(), physicalGroup));
                    }
                }
                return matched;
            }
        }
    }

    /**
     * Returns the scenario codes a provider URI declares, as "service/version/code/value" strings.
     * A URI with service "S", version "1.0" and a parsed entry a→b gives "S/1.0/a/b". A blank code
     * string or a null parse result gives an empty set.
     */
    private static Set<String> getProviderScenariosCodes(URI uri) {
        Set<String> set = new HashSet<>();
        String scenariosCodes = uri.getScenariosCodes();
        if (StringUtils.isBlank(scenariosCodes)) {
            return set;
        }
        Map<String, String> scenariosCodeMap = StringUtils.toBuilderScenariosCodesOnlyMethod(scenariosCodes);
        if (scenariosCodeMap == null) {
            return set;
        }
        String prefix = (new StringBuilder()).append(uri.getService()).append('/').append(uri.getVersion()).toString();
        for (Map.Entry<String, String> scenariosString : scenariosCodeMap.entrySet()) {
            String key = scenariosString.getKey();
            String value = scenariosString.getValue();
            String setValue = (new StringBuilder()).append(prefix).append('/').append(key).append('/').append(value).toString();
            set.add(setValue);
        }

        return set;
    }

    /**
     * With no data manager or a wildcard key the input list is returned as is. A missing scenario
     * definition yields an empty list, which disables all providers.
     */
    @Override
    public List<ServerInstance> getFilteredListOfServers(List<ServerInstance> servers) {
        if (dataManager == null) {
            return servers;
        }
        String key = StringUtils.toBuildScenariosKey(service, serviceVersion, scenario, scenarioVersion);
        if (checkEnv(key)) {
            return servers;
        }
        Scenarios scenarios = dataManager.getScenarios(key);
        if (scenarios == null) {
            logger.error(String.format("未找到场景[%s]的定义，将禁用所有的提供者", key));
            return new ArrayList<>();
        }
        // The provider-side requirement comes from the scenario definition, the consumer-side one
        // from this checker's own URI.
        String physicalGroup = scenarios.getPhysicalGroup();
        String consumerPhysicalGroup = this.uri.getPhysicalGroup();
        Rule rule = dataManager.getScenariosRoute(key);
        // Fresh sets per run, so results of earlier runs never leak into this one.
        Set<String> ruleMisMatch = new HashSet<>();
        Set<String> physicGroupMisMatch = new HashSet<>();
        List<ServerInstance> instances = filter(key, servers, physicalGroup, consumerPhysicalGroup, rule, ruleMisMatch,
                physicGroupMisMatch);
        boolean isEmpty = instances.isEmpty();
        // 记录到属性中
        _lock_.writeLock().lock();
        try {
            // When at least one server survived, the mismatch sets are emptied before publishing,
            // so check does not refuse calls that can still be routed.
            if (!isEmpty) {
                physicGroupMisMatch.clear();
                ruleMisMatch.clear();
            }
            this.physicGroupMisMatch = physicGroupMisMatch;
            this.ruleMisMatch = ruleMisMatch;
        } finally {
            _lock_.writeLock().unlock();
        }
        if (logger.isDebugEnabled()) {
            StringBuilder builder = new StringBuilder(1024);
            builder.append("Usable Servers for[" + key + "]:{");
            for (ServerInstance instance : instances) {
                URI uri = instance.uri();
                builder.append(uri.getName());
                builder.append("://");
                builder.append(uri.getHost());
                builder.append(":");
                builder.append(uri.getPort());
                builder.append(", ");
            }
            builder.append("}");
            logger.debug(builder.toString());
        }
        return instances;
    }

    @Override
    public void event(Set<Event> events, IDataManager manager, Modifies modifies) {
        if (events.contains(Event.CRELATION)) {

        } else if (events.contains(Event.RULECODE)) {

        }
    }
}
