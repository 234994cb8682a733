package cn.com.drabevia.asdk.configuration;

import cn.com.drabevia.asdk.common.Locks;
import cn.com.drabevia.asdk.common.NodeTree;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.ConfigurationException;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.configuration.notify.zk.ScenarioNotifyListener;
import cn.com.drabevia.asdk.configuration.notify.zk.ServicesNotifyListener;
import cn.com.drabevia.asdk.configuration.notify.zk.SystemNotifyListener;
import cn.com.drabevia.asdk.configuration.notify.zk.ZkNotifyListener;
import cn.com.drabevia.asdk.configuration.support.MonitorManager;
import cn.com.drabevia.asdk.core.configuration.ConfigurationCenter;
import cn.com.drabevia.asdk.core.configuration.NotifyBean;
import cn.com.drabevia.asdk.core.configuration.NotifyListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PathBaseDataManager extends DataManager<LockableInterest> {

    /**
     * Maps each registration key to every listener subscribed under it: built service or scenario
     * keys, the raw system code, or __global__. unSubscribeByKey and destroyInternal read it to
     * unsubscribe.
     */
    private ConcurrentMap<String,List<NotifyListener<LockableInterest>>> cache
            = new ConcurrentHashMap<>(10);

    /**
     * @param uri the uri indicates which remote would this data manager connecting to
     */
    public PathBaseDataManager(URI uri, ConfigurationCenter<LockableInterest, ?> registry) {
        super(uri, registry);
    }

    private String[] toInterest(String uri){
        int index = uri.indexOf("://");
        if(index != -1){
           String category = uri.substring(0,index);
           String path = uri.substring(index + 3);
           return new String[]{category,path};
        }

        return null;
    }

    /**
     * Collects one batch of service-scope notifications and subscribes the given interests, each
     * locked by service, version and category.
     */
    private class ServiceListener extends ServicesNotifyListener {

        /**
         * Buffer for the current batch. It is cleared in beginTransaction and passed itself, not a
         * copy, to dataReceived, so a consumer that holds it past the call sees it emptied by the
         * next batch.
         */
        private List<NotifyBean> beans = new ArrayList<>();
        private Set<String> ins;

        /**
         * @param uri 配置中心的服务器地址
         * @param registry 配置中心客户端对象
         * @param servicecode 目标服务编码
         * @param serviceVersion 目标服务版本
         */
        public ServiceListener(URI uri, ConfigurationCenter<LockableInterest, ?> registry, Set<String> interests, String servicecode, String serviceVersion) {
            super(uri, registry, servicecode, serviceVersion);
            ins = interests;
        }

        @Override
        public void beginTransaction() {
            // Must run before the notify calls of a batch; otherwise the previous batch's beans
            // would be delivered again.
            beans.clear();
        }

        @Override
        public void notify(NotifyBean notify) {
            beans.add(notify);
        }

        @Override
        public void endTransaction() {
            dataReceived(beans);
        }

        @Override
        public Set<LockableInterest> interests() {
            Set<LockableInterest> interests = new HashSet<>();
            for(String str : ins){
                String[] splits = toInterest(str);
                if(splits == null) continue;
                // Forced only when this listener's service and version match the data manager's
                // URI; interests of any other service stay unforced.
                boolean force = service.equals(uri.getService()) && version.equals(uri.getVersion());
                interests.add((LockableInterest) new LockableInterest(splits[0],StringUtils.concat(BASE,
                        "/",splits[1]), Locks.forLock(service,version,splits[0])).setForce(force));
            }

            return interests;
        }
    };

    /**
     * Scenario-scope counterpart of ServiceListener; each lock also includes the scenario code and
     * version.
     */
    private class ScenarioListener extends ScenarioNotifyListener{

        private List<NotifyBean> beans = new ArrayList<>();
        private Set<String> ins;

        /**
         * @param uri             配置中心的服务器地址
         * @param registry        配置中心客户端对象
         * @param servicecode     目标服务编码
         * @param serviceVersion  目标服务版本
         * @param ScenarioCode    交易编码
         * @param ScenarioVersion 交易版本
         */
        public ScenarioListener(URI uri, ConfigurationCenter<LockableInterest, ?> registry, Set<String> interests, String servicecode, String serviceVersion, String ScenarioCode, String ScenarioVersion) {
            super(uri, registry, servicecode, serviceVersion, ScenarioCode, ScenarioVersion);
            ins = interests;
        }

        @Override
        public void beginTransaction() {
            beans.clear();
        }

        @Override
        public void notify(NotifyBean notify) {
            beans.add(notify);
        }

        @Override
        public void endTransaction() {
            dataReceived(beans);
        }

        @Override
        public Set<LockableInterest> interests() {
            Set<LockableInterest> interests = new HashSet<>();
            for(String str : ins){
                String[] splits = toInterest(str);
                if(splits == null) continue;
                // Force still depends on service and version alone, so every scenario of the URI's
                // own service is forced.
                boolean force = service.equals(uri.getService()) && version.equals(uri.getVersion());
                interests.add((LockableInterest) new LockableInterest(splits[0],StringUtils.concat(BASE,
                        "/",splits[1]), Locks.forLock(service,version,scenario,scenarioVersion,splits[0])).setForce(force));
            }

            return interests;
        }
    };

    /**
     * System-scope listener: locks are keyed by system code and category, and interests are forced
     * only when the system code equals the URI's system code.
     */
    private class SystemListener extends SystemNotifyListener{

        private List<NotifyBean> beans = new ArrayList<>();
        private Set<String> ins;

        public SystemListener(URI uri, ConfigurationCenter<LockableInterest, ?> registry, Set<String> interests, String systemCode ) {
            super(uri, registry,systemCode);
            ins = interests;
        }

        @Override
        public void beginTransaction() {
            beans.clear();
        }

        @Override
        public void notify(NotifyBean notify) {
            beans.add(notify);
        }

        @Override
        public void endTransaction() {
            dataReceived(beans);
        }

        @Override
        public Set<LockableInterest> interests() {
            Set<LockableInterest> interests = new HashSet<>();
            for(String str : ins){
                String[] splits = toInterest(str);
                if(splits == null) continue;
                interests.add((LockableInterest) new LockableInterest(splits[0],StringUtils.concat(BASE,
                        "/",splits[1]), Locks.forLock(system,splits[0])).setForce(system.equals(uri.getSystemCode())));
            }

            return interests;
        }
    };

    /**
     * Global-scope listener; unlike the others it never calls setForce and locks by category
     * alone.
     */
    private class GlobalListener extends ZkNotifyListener{

        private List<NotifyBean> beans = new ArrayList<>();
        private Set<String> ins;

        public GlobalListener(URI uri, ConfigurationCenter<LockableInterest, ?> registry,Set<String> interests) {
            super(uri, registry);
            ins = interests;
            // Appends /global to BASE after the superclass constructor has run, so paths that
            // interests() builds later fall under the global subtree.
            BASE = BASE + "/" + "global";
        }

        @Override
        public void beginTransaction() {
            beans.clear();
        }

        @Override
        public void notify(NotifyBean notify) {
            beans.add(notify);
        }

        @Override
        public void endTransaction() {
            dataReceived(beans);
        }

        @Override
        public Set<LockableInterest> interests() {
            Set<LockableInterest> interests = new HashSet<>();
            for(String str : ins){
                String[] splits = toInterest(str);
                if(splits == null) continue;
                interests.add(new LockableInterest(splits[0],StringUtils.concat(BASE,
                        "/",splits[1]), Locks.forLock(splits[0])));
            }

            return interests;
        }
    }

    /**
     * A null or empty ints returns without caching or subscribing. Copying into a set collapses
     * repeated interest strings to one. A ConfigurationException from subscribing surfaces as
     * RemotingException.
     */
    @Override
    public void doRegistryServiceInterests(String serviceCode, String serviceVersion, String[] ints) throws RemotingException {
        if(ints == null || ints.length == 0) return;
        Set<String> interests = new HashSet<>();
        for(String interest : ints) {
            interests.add(interest);
        }
        try {
            NotifyListener<LockableInterest> listener =
                    new ServiceListener(uri, registry,interests,serviceCode, serviceVersion);
            // Cached before subscribing, so the listener stays recorded under its key even if
            // subscribe then throws.
            addToCache(StringUtils.toBuildServiceKey(serviceCode, serviceVersion), listener);
            //watch服务下数据
            registry.subscribe(uri, listener);
        } catch (ConfigurationException e) {
            throw new RemotingException(e);
        }
    }

    /**
     * Same flow as the service case, cached under the key built from all four scenario
     * coordinates.
     */
    @Override
    public void doRegistryScenariosInterests(String serviceCode, String serviceVersion, String scenario, String scenarioVersion, String[] ints) throws RemotingException {
        if(ints == null || ints.length == 0) return;
        Set<String> interests = new HashSet<>();
        for(String interest : ints) {
            interests.add(interest);
        }
        try {
            NotifyListener<LockableInterest> listener =
                    new ScenarioListener(uri, registry,interests,serviceCode, serviceVersion,scenario,scenarioVersion);
            addToCache(StringUtils.toBuildScenariosKey(serviceCode, serviceVersion, scenario, scenarioVersion),listener);
            //watch服务下数据
            registry.subscribe(uri, listener);
        } catch (ConfigurationException e) {
            throw new RemotingException(e);
        }
    }

    /**
     * Same flow, keyed by the raw system code, which shares the cache with the built service and
     * scenario keys.
     */
    @Override
    public void doRegistrySystemInterests(String systemCode,String[] ints) throws RemotingException {
        if(ints == null || ints.length == 0) return;
        Set<String> interests = new HashSet<>();
        for(String interest : ints) {
            interests.add(interest);
        }
        try {
            NotifyListener<LockableInterest> listener =
                    new SystemListener(uri, registry,interests,systemCode);
            addToCache(systemCode,listener);
            //watch服务下数据
            registry.subscribe(uri, listener);
        } catch (ConfigurationException e) {
            throw new RemotingException(e);
        }
    }

    /**
     * Same flow under the fixed key __global__; a second call appends another GlobalListener to
     * that key's list rather than replacing the first.
     */
    @Override
    protected void doRegistryGlobalInterests(String[] ints) throws RemotingException {
        if(ints == null || ints.length == 0) return;
        Set<String> interests = new HashSet<>();
        for(String interest : ints) {
            interests.add(interest);
        }
        try {
            NotifyListener<LockableInterest> listener =
                    new GlobalListener(uri, registry,interests);
            addToCache("__global__",listener);
            //watch服务下数据
            registry.subscribe(uri, listener);
        } catch (ConfigurationException e) {
            throw new RemotingException(e);
        }
    }

    /**
     * compute keeps a single list per key and adds to it atomically, even when registrations race. Repeated
     * registrations under a key append to the list, so unSubscribeByKey removes them together.
     */
    private void addToCache(String key,final NotifyListener<LockableInterest> listener){
        cache.compute(key, (k, notifyListeners) -> {
            if(notifyListeners == null) {
                // CopyOnWriteArrayList lets destroyInternal iterate a list while another
                // registration appends to it, without a ConcurrentModificationException.
                notifyListeners = new CopyOnWriteArrayList<>();
            }
            notifyListeners.add(listener);
            return notifyListeners;
        });
    }

    /**
     * Unsubscribes every cached listener, logging each ConfigurationException and carrying on so
     * one failure does not leave the rest subscribed, then runs the parent's teardown. The cache
     * itself is not emptied here.
     */
    @Override
    protected void destroyInternal() throws LifecycleException {
        //try to unsubscribe them all
        for(List<NotifyListener<LockableInterest>> lists : cache.values()){
            for(NotifyListener<LockableInterest> listener : lists) {
                try {
                    registry.unsubscribe(uri, listener);
                } catch (ConfigurationException e) {
                    logger.warn(String.format("反注册失败.[msg=%s]", e.getMessage()));
                }
            }
        }
        super.destroyInternal();
    }

    /**
     * Places a one-time watch on the service's base node, handing resubscribeListener to the
     * registry as the callback. The probe interest uses category NONE and a null lock.
     */
    @Override
    protected void markIfServiceInactive(String serviceCode, String serviceVersion,MonitorManager.ResubscribeListener resubscribeListener) {
        if (logger.isDebugEnabled()){
            logger.debug(String.format("Marking state on service:%s/%s", serviceCode,serviceVersion));
        }
        registry.watchOnetime(uri, new LockableInterest("NONE", NodeTree.toServiceBase(serviceCode, serviceVersion),null),resubscribeListener);
    }

    /**
     * Scenario variant, watching the scenario base node.
     */
    @Override
    protected void markIfScenarioInactive(String serviceCode, String serviceVersion, String scenario, String scenarioVersion, MonitorManager.ResubscribeListener listener) {
        if (logger.isDebugEnabled()){
            logger.debug(String.format("Marking state on scenario:%s/%s/%s/%s", serviceCode, serviceVersion, scenario, scenarioVersion));
        }
        registry.watchOnetime(uri, new LockableInterest("NONE", NodeTree.toScenarioBase(serviceCode,serviceVersion,scenario,scenarioVersion),null),listener);
    }

    /**
     * System variant, watching the system base node.
     */
    @Override
    protected void markIfSystemInactive(String systemCode, MonitorManager.ResubscribeListener listener) {
        if(logger.isDebugEnabled()){
            logger.debug(String.format("Marking state on system:%s",systemCode));
        }
        registry.watchOnetime(uri, new LockableInterest("NONE", NodeTree.toSystemBase(systemCode),null),listener);
    }

    /**
     * Global variant, watching the global base node.
     */
    @Override
    protected void markIfGlobalInactive(MonitorManager.ResubscribeListener listener) {
        if(logger.isDebugEnabled()){
            logger.debug(String.format("Marking state on global"));
        }
        registry.watchOnetime(uri, new LockableInterest("NONE", NodeTree.toGlobalBase(),null),listener);
    }

    /**
     * Removes the key's list first, atomically, so a concurrent addToCache under the same key
     * starts a fresh list instead of joining one being torn down. An unknown key does nothing.
     * Unsubscribe failures are logged and the loop continues.
     */
    @Override
    protected void unSubscribeByKey(String key) {
        List<NotifyListener<LockableInterest>> listeners
                = cache.remove(key);
        if(listeners == null) {
            return;
        }
        for(NotifyListener<LockableInterest> listener : listeners) {
            try {
                registry.unsubscribe(uri, listener);
            } catch (ConfigurationException e) {
                logger.warn(String.format("反注册失败.[msg=%s]", e.getMessage()));
            }
        }
    }

    /**
     * Offline exactly when the registry reports itself unavailable.
     */
    @Override
    protected boolean isOffline() {
        return !registry.isAvailable();
    }
}
