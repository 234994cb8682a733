/*
 * Wraps another invoker and may switch an invocation to a different service version before
 * forwarding it. When the consumer context carries an org code and the service has org-flow rules,
 * the version comes from those rules: an exact org-code match, or else the longest matching
 * prefix. Otherwise it comes from the gray-scale rule keyed by service and requested version. Both
 * lookups go through Guava caches that drop entries 30 minutes after last access. The org-flow
 * cache is also cleared whenever the data manager reports an ORGFLOW event, through the listener
 * registered in the constructor.
 */
package cn.com.drabevia.asdk.remoting.protocol.invoker.consumer;

import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.Modifies;
import cn.com.drabevia.asdk.core.configuration.bean.GrayScale;
import cn.com.drabevia.asdk.core.configuration.bean.OrgFlow;
import cn.com.drabevia.asdk.core.remoting.DataStateListener;
import cn.com.drabevia.asdk.core.remoting.Event;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.remoting.SimpleDataStateListener;
import cn.com.drabevia.asdk.core.remoting.grayscale.FlowRule;
import cn.com.drabevia.asdk.remoting.ConsumerContext;
import cn.com.drabevia.asdk.remoting.protocol.invoker.InvokerWrapper;
import cn.com.drabevia.asdk.remoting.protocol.invoker.consumer.gray.rule.GrayScaleRuleFactory;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * 实现服务灰度发布及机构流量分配
 */
public class FlowAllocationInvoker<T, CONTEXT extends IContext>  extends InvokerWrapper<T, CONTEXT> {
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Keyed by the gray-scale config object itself, so a cached rule is reused only when an equal
     * config is looked up again.
     */
    private LoadingCache<GrayScale, FlowRule> grayRuleCache = CacheBuilder.newBuilder()
            .expireAfterAccess(30, TimeUnit.MINUTES)
            .build(new CacheLoader<GrayScale, FlowRule>() {

                @Override
                public FlowRule load(GrayScale rule) {
                    return GrayScaleRuleFactory.create(rule);
                }
            });
    /**
     * Keyed by "service/orgCode". The value is the resolved version, or an empty string when no
     * usable rule applies; a Guava loader may not return null.
     */
    private LoadingCache<String, String> orgFlowRuleCache = CacheBuilder.newBuilder()
            .expireAfterAccess(30, TimeUnit.MINUTES)
            .build(new CacheLoader<String, String>() {

                @Override
                public String load(String key) {
                    return getOrgFlowVersion(key);
                }
            });

    /**
     * Only the org-flow cache is cleared here, so the next call recomputes from the current
     * org-flow config. Gray-scale entries stay until they expire.
     */
    private final DataStateListener stateListener = new SimpleDataStateListener() {
        @Override
        public void event(Set<Event> events, IDataManager manager, Modifies modified) {
            super.event(events, manager, modified);

            if (events.contains(Event.ORGFLOW)) {
                logger.debug("Before clear up the orgflow cache , the size is ："+orgFlowRuleCache.size());
                orgFlowRuleCache.invalidateAll();
                logger.debug("After clear up the orgflow cache , the size is ："+orgFlowRuleCache.size());
            }
        }
    };

    /**
     * With no data manager the listener is not registered, and invoke simply passes calls through.
     */
    public FlowAllocationInvoker(Invoker<T, CONTEXT> origin) {
        super(origin);
        if (this.getDataManager() != null) {
            this.getDataManager()
                    .addGlobalListener(stateListener);
        }
    }

    /**
     * Guava wraps checked loader failures in ExecutionException. In that case the rule is built
     * directly, and putIfAbsent makes concurrent fallbacks share whichever rule was stored first.
     */
    private FlowRule getGrayRuleParser(GrayScale rule) {
        try {
            return grayRuleCache.get(rule);
        } catch (ExecutionException e) {
            FlowRule node = GrayScaleRuleFactory.create(rule);
            FlowRule old = grayRuleCache.asMap().putIfAbsent(rule, node);
            return old == null ? node : old;
        }
    }


    /**
     * Same fallback as for gray rules: compute directly and keep the first value stored under the
     * key.
     */
    private String getOrgRuleParser(String rule) {
        try {
            return orgFlowRuleCache.get(rule);
        } catch (ExecutionException e) {
            String node = getOrgFlowVersion(rule);
            String old = orgFlowRuleCache.asMap().putIfAbsent(rule, node);
            return old == null ? node : old;
        }
    }

    @Override
    public Result invoke(Invocation invocation, CONTEXT ctx) throws RemotingException {
        if (this.getDataManager() == null) {
            return super.invoke(invocation, ctx);
        }

        String service = invocation.getService();
        String serviceVersion = invocation.getVersion();

        IDataManager dataManager = invoker.getDataManager();
        String version = null;
        String orgCode = ConsumerContext.getContext().getOrgCode();

        //是否走灰度策略
        boolean isGray = true;
        // Without an org code, routing falls back to the gray-scale strategy.
        if (StringUtils.isEmpty(orgCode)) {
            //未传标识机构号，直接走灰度策略
            version = getGrayScaleVersion(dataManager, service, serviceVersion);
        } else {
            List<OrgFlow> orgFlowList = dataManager.getOrgFlowConfig(service);
            if (orgFlowList == null || orgFlowList.size() == 0) {
                //未配置机构流量策略，走灰度策略
                version = getGrayScaleVersion(dataManager, service, serviceVersion);
            } else {
                //根据机构号和服务名获取OrgFlow缓存的version的值
                version = getOrgRuleParser(toService(service, orgCode));
                // This flag only selects which debug message is logged.
                isGray = false;
            }
        }


        // A null or empty version leaves the invocation unchanged. For example, service "acct" at
        // "1.0" with org "0105" and a usable rule for org "01" pointing at "2.0" resolves to
        // "2.0". The invocation is then cloned with "2.0".
        if (StringUtils.isNotEmpty(version)) {
            if (isGray) {
                logger.debug(String.format("Get scale rule from service[%s] ,version is : %s!", service, version));
            } else {
                logger.debug(String.format("Get OrgFlow rule from service[%s] and orgCode[%s] ,version is : %s!", service, orgCode, version));

            }

            // Cloning is skipped when the resolved version equals the requested one.
            if (!version.equals(serviceVersion)) {
                invocation = invocation.clone(service, version, invocation.getScenario(), invocation.getScenarioVersion());
            }
        }

        return super.invoke(invocation, ctx);
    }

    /**
     * Builds the cache and config key; for example, "acct" and "0105" give "acct/0105".
     */
    private String toService(String service, String version) {
        return service + "/" + version;
    }

    /**
     * Returns null unless the config exists, is usable and lists at least one version. With
     * exactly one entry, that entry's version is used without building a rule.
     */
    private String getGrayScaleVersion(IDataManager dataManager, String service, String serviceVersion) {
        String version = null;
        GrayScale grayScale = dataManager.getGrayScaleConfig(toService(service, serviceVersion));
        if (grayScale != null && grayScale.getUsable() && grayScale.getList().size() != 0) {
            if (grayScale.getList().size() == 1) {
                // 只有一个版本号，直接返回
                version = grayScale.getList().keySet().iterator().next();
            } else {
                FlowRule grayScaleRule = getGrayRuleParser(grayScale);
                if (grayScale != null) {
                    version = grayScaleRule.getVersion(serviceVersion);
                }
            }
            return version;
        } else {
            return null;
        }
    }


    /**
     * Splits the key back into the service (keys[0]) and the org code (keys[1]).
     */
    private String getOrgFlowVersion(String serviceKey) {
        String version = null;
        boolean usable = false ;
        String[] keys = serviceKey.split("/");

        List<OrgFlow> orgFlowList = invoker.getDataManager().getOrgFlowConfig(keys[0]);


        if (orgFlowList != null && orgFlowList.size() > 0) {

            //机构号精确匹配orgflow配置，直接返回；
            //否则按前缀匹配，取机构号前缀最长匹配到的版本
            int length=0;
            // An exact match stops the scan at once. Otherwise the longest prefix wins: with rules
            // "01"→v2 and "010"→v3, org "0105" first matches "01" (length 2), then "010" (length
            // 3), giving v3.
            for (OrgFlow orgFlow : orgFlowList) {
                if (keys[1].equals(orgFlow.getOrgCode())) {
                    version = orgFlow.getServiceVersion();
                    usable = orgFlow.isUsable();
                    logger.debug("The orgFlow rule from zk is["+orgFlow.toString()+"]");
                    break;
                } else if(keys[1].startsWith(orgFlow.getOrgCode()) && orgFlow.getOrgCode().length()>length) {
                    length=orgFlow.getOrgCode().length();
                    version=orgFlow.getServiceVersion();
                    usable = orgFlow.isUsable();
                    logger.debug("The orgFlow rule from zk is["+orgFlow.toString()+"]");
                }

            }

        }

        // The usable flag of the chosen rule decides the result. An unusable rule, or no match at
        // all, yields "", which leaves the version unchanged.
        return usable ? version : ""; //返回version为空，无效值
    }
}
