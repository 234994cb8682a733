/*
 * Keeps the listener registries of a configuration center and mirrors the most recently notified
 * data into a local properties cache file. Subclasses supply the backend operations: doSubscribe,
 * doWatch, doUnsubscribe and refreshNodes. The public subscribe and unsubscribe methods check
 * their input, record listeners, then call those hooks. Data reaches listeners through notifyAll,
 * which records every bean in lastCache, drops duplicates and hands each listener only the beans
 * its interests match. startInternal resolves the cache file, loads it when useCache is set, and
 * schedules a background task that rewrites the file from lastCache.
 */
package cn.com.drabevia.asdk.configuration;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.NamedThreadFactory;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.ConfigurationException;
import cn.com.drabevia.asdk.common.json.JSON;
import cn.com.drabevia.asdk.common.lifecycle.DefaultLifecycle;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;
import cn.com.drabevia.asdk.common.util.ConcurrentHashSet;
import cn.com.drabevia.asdk.common.util.MutilFileLocks;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.common.util.URIUtils;
import cn.com.drabevia.asdk.core.configuration.ChildListener;
import cn.com.drabevia.asdk.core.configuration.ConfigurationCenter;
import cn.com.drabevia.asdk.core.configuration.Interest;
import cn.com.drabevia.asdk.core.configuration.NotifyBean;
import cn.com.drabevia.asdk.core.configuration.NotifyListener;
import cn.com.drabevia.asdk.core.configuration.StructureStateListener;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Abstract Configuration Center, used to implement common methods of registration center.
 */
public abstract class AbstractConfigurationCenter<T, V extends Interest> extends
        DefaultLifecycle implements ConfigurationCenter<V, T> {
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Interact with underlying interfaces
     */
    protected T client;

    /**
     * configuration address
     */
    private final URI registeredURI;

    /**
     * Save the list of listeners for the service
     */
    protected final ConcurrentMap<URI, Set<NotifyListener<V>>> subscribed = new ConcurrentHashMap<URI, Set<NotifyListener<V>>>();
    /**
     * Internal structure status monitors, per URI and interest
     */
    protected final ConcurrentMap<URI, ConcurrentMap<V, Set<StructureStateListener>>> watched = new ConcurrentHashMap<URI, ConcurrentMap<V, Set<StructureStateListener>>>();

    /**
     * Registration Center Cache loaded from the local cache file
     */
    protected Map<String, Map<String, NotifyBean>> cacheProperties = new ConcurrentHashMap<String, Map<String, NotifyBean>>();

    /**
     * Latest notified data, saved periodically to the local cache file
     */
    protected Map<String, Map<String, NotifyBean>> lastCache = new ConcurrentHashMap<String, Map<String, NotifyBean>>();

    /**
     * Cache Cycle
     */
    public static final int REGISTRY_CACHE_PERIOD = 10000;

    /**
     * Cache Delay
     */
    public static final int REGISTRY_CACHE_DELAY = 30000;
    /**
     * Local Caching Files
     */
    private File file;

    /**
     * Handle of the periodic save task; it stays null when saveCache is false, which is why
     * stopAutoSaveCache checks it.
     */
    private ScheduledFuture<?> cacheFuture;

    /**
     * One-thread scheduler used only for the periodic cache save; destroyInternal shuts it down.
     */
    private final ScheduledExecutorService registryCacheExecutor = Executors.newScheduledThreadPool(1,
            new NamedThreadFactory("SDKSaveRegistryCache", true));

    /**
     * When true, startInternal loads the cache file, subscribe replays cacheProperties through
     * notifyOnce instead of backend results, and the periodic save returns without writing.
     */
    protected AtomicBoolean useCache = new AtomicBoolean(false);


    /**
     * Read once from the URI parameter, defaulting to true; it decides both whether the save task
     * is scheduled and whether it is cancelled.
     */
    private final boolean saveCache;

    /**
     * Child listeners registered through the path-based subscribe; hasChildListener queries this
     * set.
     */
    private  Set<ChildListener> childListeners = new ConcurrentHashSet<ChildListener>();

    /**
     * The write lock is held only by subscriber's get-or-create. The read lock is held while
     * notifyAll, hasNotices and subscribePaths copy listener sets out of subscribed.
     */
    private ReadWriteLock _subscribelock_ = new ReentrantReadWriteLock(false);

    /**
     * A null URI is rejected at once, because startInternal and getURI rely on registeredURI.
     */
    public AbstractConfigurationCenter(URI uri) {
        if (uri == null) {
            throw new IllegalArgumentException("配置中心地址为空!");
        }
        saveCache = uri.getParameter(Constants.CONFIGURATION_SAVECACHE_KEY, true);
        registeredURI = uri;
    }

    @Override
    protected void startInternal() throws LifecycleException {
        super.startInternal();
        String address = registeredURI.getConfigurationAddress();
        String port = registeredURI.getConfigurationPort()+"";
        String fileEnd = address+"_"+port;
        String filename = registeredURI.getParameter(Constants.CONFIGURATION_FILE_KEY, System
                .getProperty("user.home") + "/.acme/aesb_configuration_"+fileEnd+".cache");

        this.file = new File(filename);
        loadCache();
        if (saveCache) {
            startAutoSaveCache();
        }
    }

    /**
     * The save task is cancelled with interruption before the executor is shut down, so a save in
     * progress may be interrupted.
     */
    @Override
    protected void destroyInternal() throws LifecycleException {
        super.destroyInternal();
        if(saveCache){
            stopAutoSaveCache();
        }
        registryCacheExecutor.shutdown();
    }

    private void stopAutoSaveCache() {
        if (this.cacheFuture != null)
            cacheFuture.cancel(true);
    }

    /**
     * Registration Center Local Caching
     *
     * @param file
     */
    private void registryCache(File file) throws IOException {
        // Recreates the file if it was removed after start. The absolute path is used so that a
        // bare file name still has a parent directory to create.
        if (!file.exists()) {
            file.getAbsoluteFile().getParentFile().mkdirs();
            file.createNewFile();
        }
        this.doRegistryCache();
    }

    /**
     * Execution cache
     */
    private void doRegistryCache() {
        // Existing properties are read first, so keys absent from lastCache keep their earlier
        // lines while each lastCache key overwrites its own entry. The whole file is then written
        // back.
        Properties property = loadFromFile();
        Map<String, Map<String, List<String>>> caches = getCacheData();
        if (logger.isTraceEnabled()) {
        	logger.trace("cache:\n"+caches);
        }
        for (Map.Entry<String, Map<String, List<String>>> entry : caches.entrySet()) {
            String key = entry.getKey();
            // Each property value takes the form {origin:[uri1,uri2]}; only the URIs are encoded,
            // not the origin keys.
            property.put(key, toBuildMaptoStringWithEncode(entry.getValue()));
        }
        try {
            // A failed write is only logged; the next scheduled run tries again with fresh data.
            MutilFileLocks.saveAsProperties(file, property, "ACME SDK Configuration Cache");
        } catch (IOException e) {
            if (logger.isWarnEnabled()) {
                logger.warn("执行文件备份失败，出错信息:" + e.toString());
            }
        }
        property.clear();
    }

    /**
     * Any failure to read yields an empty Properties. The save then writes only lastCache, and
     * loadCache finds no entries.
     */
    private Properties loadFromFile() {
        try {
            return MutilFileLocks.loadPropertiesFromFile(file);
        } catch (Exception e) {
            if (logger.isWarnEnabled()) {
                logger.warn("获取缓存异常:" + e.getMessage());
            }
            return new Properties();
        }
    }

    /**
     * Turns a map into a brace-wrapped list. For example, {a=[x,y], b=[]} becomes
     * "{a:[x,y],b:[]}", with each element passed through URI.encode.
     */
    private static String toBuildMaptoStringWithEncode(Map<String, List<String>> map) {
        StringBuilder builder = new StringBuilder(8*1024);
        builder.append("{");
        for (Map.Entry<String, List<String>> entry : map.entrySet()) {
            String key = entry.getKey();
            List<String> value = entry.getValue();
            builder.append(key);
            builder.append(":");
            builder.append(toEncode(value));
            builder.append(",");
        }
        // A length of 1 means only "{" was appended, so there is no trailing comma to trim and an
        // empty map yields "{}".
        int length = builder.length();
        if (length != 1)
            builder.setLength(length - 1);
        builder.append("}");
        return builder.toString();
    }

    /**
     * Same layout as the map form, but with brackets: an empty list yields "[]", and ["p","q"]
     * yields "[enc(p),enc(q)]".
     */
    private static String toEncode(List<String> list) {
        StringBuilder builder = new StringBuilder(1024);
        builder.append("[");
        for (String context : list) {
            builder.append(URI.encode(context));
            builder.append(",");
        }
        int length = builder.length();
        if (length != 1)
            builder.setLength(length - 1);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Builds fresh nested maps and lists holding only each bean's URIs, so the file writer never
     * iterates lastCache's own inner maps.
     */
    private Map<String, Map<String, List<String>>> getCacheData() {
        Map<String, Map<String, List<String>>> beans = new HashMap<String, Map<String, List<String>>>();
        for (Map.Entry<String, Map<String, NotifyBean>> root : lastCache.entrySet()) {
            Map<String, List<String>> lines = new HashMap<String, List<String>>();
            beans.put(root.getKey(), lines);
            for (Map.Entry<String, NotifyBean> lineEntry : root.getValue().entrySet()) {
                List<String> notifyBeans = new ArrayList<String>();
                lines.put(lineEntry.getKey(), notifyBeans);
                notifyBeans.addAll(lineEntry.getValue().getUris());
            }
        }
        return beans;
    }

    /**
     * The file is created up front, so a permission problem aborts start with a RuntimeException
     * instead of surfacing only as periodic errors.
     */
    private void startAutoSaveCache() {
        if(!this.saveCache){
            return;
        }
        if (!file.exists()) {
            try {
                file.getAbsoluteFile().getParentFile().mkdirs();
                file.createNewFile();
            } catch (IOException e) {
                throw new RuntimeException("缓存路径没有读写权限，请确保该路径下文件包含权限，文件路径:" + file.getAbsolutePath());
            }
        }
        // The first save runs 30000 ms after start, then 10000 ms after each run finishes.
        // Throwable is caught because a scheduled task that throws is not run again.
        cacheFuture = registryCacheExecutor.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                if (useCache.get()) {
                    return;
                }
                // Save registration center data to local
                try {
                    registryCache(file);
                } catch (Throwable t) {
                    if (logger.isErrorEnabled()) {
                        logger.error("当前定时任务执行失败", t);
                    }
                }
            }
        }, REGISTRY_CACHE_DELAY, REGISTRY_CACHE_PERIOD, TimeUnit.MILLISECONDS);
    }

    /**
     * The listener is registered before any backend call, so a notifyAll issued while doSubscribe
     * runs already finds it. Beans returned as null are skipped.
     */
    public final void subscribe(URI uri, NotifyListener<V> listener) throws ConfigurationException {
        if (uri == null) {
            throw new IllegalArgumentException("subscribe uri is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("subscribe listener is null");
        }
        subscriber(uri).add(listener);
        try {
            List<NotifyBean> result = new ArrayList<NotifyBean>();
            for (V interest : listener.interests()) {
                if (logger.isInfoEnabled()) {
                    logger.info("Subscribe: " + interest);
                }
                NotifyBean bean = doSubscribe(uri, interest);
                if (bean != null) {
                    result.add(bean);
                }
            }
            // With useCache set, the backend beans collected above are not delivered; cached
            // entries matching the listener's interests are replayed instead.
            if (useCache.get()) {
                notifyOnce(uri, listener);
            } else {
                notifyAll(uri, result);
            }
        } catch (ConfigurationException e) {
            // Only a ConfigurationException rolls back the registration; other exceptions leave
            // the listener in subscribed.
            subscriber(uri).remove(listener);
            throw e;
        }
    }

    /**
     * Registers a one-shot watch. The backend receives a wrapper, while the watched set holds the
     * caller's listener, so watcherForInterest reflects pending watches.
     */
    public final void watchOnetime(final URI uri, final V interest, final StructureStateListener listener) {
        if (uri == null) {
            throw new IllegalArgumentException("subscribe uri is null");
        }
        if (interest == null) {
            throw new IllegalArgumentException("subscribe interest is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("subscribe listener is null");
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Monitoring state on " + interest);
        }
        this.doWatch(uri, interest, new StructureStateListener() {

            @Override
            public void stateChanged(StructureStateListener.State state) {
                // Removal happens before forwarding, so the listener is already gone from the set
                // when its callback runs.
                watcherForInterest(uri, interest).remove(listener);
                // Single-Time Monitoring
                listener.stateChanged(state);
            }
        });
        this.watcherForInterest(uri, interest).add(listener);
    }

    protected abstract void doWatch(URI uri, V interest, StructureStateListener listener);

    /**
     * Returns Registration Monitor
     *
     * @param uri
     * @return
     */
    private Set<NotifyListener<V>> subscriber(URI uri) {
        try {
            _subscribelock_.writeLock().lock();
            Set<NotifyListener<V>> listeners = subscribed.get(uri);
            if (listeners == null) {
                subscribed.put(uri, listeners = new ConcurrentHashSet<NotifyListener<V>>());
            }
            return listeners;
        } finally {
            _subscribelock_.writeLock().unlock();
        }
    }

    /**
     * Gets a Monitor
     *
     * @param uri
     * @return
     */
    protected ConcurrentMap<V, Set<StructureStateListener>> watcher(URI uri) {
        // Lock-free get-or-create via putIfAbsent. A new map is allocated on every call but thrown
        // away when one already exists, so all callers receive the same instance.
        ConcurrentMap<V, Set<StructureStateListener>> listeners = new ConcurrentHashMap<V, Set<StructureStateListener>>();
        ConcurrentMap<V, Set<StructureStateListener>> old = watched.putIfAbsent(uri, listeners);
        if (old != null) {
            return old;
        }
        return listeners;
    }

    /**
     * Gets a Monitor under a namespace
     *
     * @param uri
     * @param interest
     * @return
     */
    protected Set<StructureStateListener> watcherForInterest(URI uri, V interest) {
        // Same putIfAbsent pattern one level down, giving a single shared set per URI and interest
        // pair.
        ConcurrentMap<V, Set<StructureStateListener>> map = watcher(uri);
        Set<StructureStateListener> listeners = new ConcurrentHashSet<StructureStateListener>();
        Set<StructureStateListener> old = map.putIfAbsent(interest, listeners);
        if (old != null) {
            return old;
        }
        return listeners;
    }

    /**
     * Returns the current data for one interest, or null when there is nothing to deliver.
     */
    protected abstract NotifyBean doSubscribe(URI uri, V interest) throws ConfigurationException;

    /**
     * The listener is added to childListeners before the backend call and stays there if
     * doSubscribe throws. The returned list is whatever the subclass returns.
     */
    public final List<String> subscribe(String path, ChildListener listener, long maxWaitTime)
            throws ConfigurationException {
        if (StringUtils.isBlank(path)) {
            throw new IllegalArgumentException("subscribe path is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("subscribe listener is null");
        }
        if (logger.isInfoEnabled()) {
            logger.info("Subscribe: " + path);
        }
        this.childListeners.add(listener);
        return doSubscribe(path, listener, maxWaitTime);
    }

    protected abstract List<String> doSubscribe(String path, ChildListener listener,long maxWaitTime)
            throws ConfigurationException;


    /**
     * Local removal comes first, so hasChildListener reports false even if the backend call then
     * fails.
     */
    public final void unsubscribe(String path, final ChildListener listener) throws ConfigurationException {
        if (StringUtils.isBlank(path)) {
            throw new IllegalArgumentException("subscribe path is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("subscribe listener is null");
        }

        this.childListeners.remove(listener);
        doUnsubscribe(path, listener);
    }

    protected abstract void doUnsubscribe(String path, final ChildListener listener)
            throws ConfigurationException;

    /**
     * Removes the listener locally, then calls doUnsubscribe once for each of its interests.
     */
    public void unsubscribe(URI uri, NotifyListener<V> listener) throws ConfigurationException {
        if (uri == null) {
            throw new IllegalArgumentException("subscribe uri is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("subscribe listener is null");
        }
        subscriber(uri).remove(listener);
        for (V interest : listener.interests()) {
            doUnsubscribe(uri, interest);
        }
    }

    protected abstract void doUnsubscribe(URI uri, V interest) throws ConfigurationException;

    /**
     * Returns client as a subclass has assigned it; it is null until then.
     */
    public T getConnection() {
        return this.client;
    }

    /**
     * Load local cache file
     */
    private void loadCache() {
        // Does nothing unless useCache is set. When it is set, a missing file, malformed JSON or
        // an empty value aborts loading with a RuntimeException.
        if (!useCache.get()) {
            return;
        }
        if (file == null || !file.exists()) {
            if (logger.isWarnEnabled()) {
                logger.warn("载入缓存文件失败，没有对应的缓存文件配置请确认路径是否正确:" + (file == null ? "" : file.getAbsolutePath()));
            }
            throw new RuntimeException("尝试载入缓存文件不存在!");
        }
        Properties properties = loadFromFile();
        // A new map is built in full and swapped in at the end, so readers of cacheProperties see
        // either the old map or the complete new one.
        Map<String, Map<String, NotifyBean>> cacheProperties = new HashMap<String, Map<String, NotifyBean>>();
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            if (key == null) {
                continue;
            }
            Map<String, NotifyBean> cacheMap = new HashMap<String, NotifyBean>();
            Object obj;
            try {
                obj = JSON.parse(value);
            } catch (Exception e) {
                if (logger.isWarnEnabled()) {
                    logger.warn("本地缓存文件格式有误，请确保缓存文件格式正确!", e);
                }
                throw new RuntimeException(e);
            }
            if (obj == null) {
            	throw new RuntimeException("本地缓存文件为空，请检查确保文件不为空");
            }
            // Each property value is expected to parse as a map from origin to a list of encoded
            // URIs, the form doRegistryCache writes.
            Map<String, List<String>> cacheValue = (Map<String, List<String>>) obj;
            for (Map.Entry<String, List<String>> entryValue : cacheValue
                    .entrySet()) {
                List<String> valueValue = entryValue.getValue();
                // Entries whose decoded list is null or empty are skipped, because the category is
                // taken from the first URI.
                valueValue = URIUtils.toDecode(valueValue);
                if (valueValue == null || valueValue.isEmpty()) {
                    continue;
                }
                String category = valueValue.get(0);
                int index = category.indexOf("://");
                if (index == -1) {
                    continue;
                }
                category = category.substring(0, index);
                // A key such as "a/b/c/d" splits into four parts and feeds the five-field
                // constructor. A key such as "a/b" has fewer than four parts and is passed whole.
                String[] spt = key.split("/");
                NotifyBean notifyBean = null;
                if (spt.length >= 4) {
                    notifyBean = new NotifyBean(category, spt[0], spt[1], spt[2], spt[3], valueValue);
                } else {
                    notifyBean = new NotifyBean(category, key, valueValue);
                }
                // The origin is the inner map key; notifyOnce and filter match interests against
                // it.
                notifyBean.setOrigin(entryValue.getKey());
                cacheMap.put(entryValue.getKey(), notifyBean);
            }
            cacheProperties.put(key, cacheMap);
        }
        this.cacheProperties = cacheProperties;
    }

    public URI getURI() {
        return registeredURI;
    }

    /**
     * Clears the cache and refreshes the nodes
     *
     * @throws Exception
     */
    protected final void recover() throws Exception {
        // The cache is cleared before refreshNodes, so data refreshed during the call is not mixed
        // with stale cached entries.
        logger.info("ConfigurationCenter recover now");
        reset();
        refreshNodes();
    }

    /**
     * Clears the cached configuration data
     */
    protected void reset() {
        // Clears the map in place rather than replacing it, so any caller already holding the
        // reference sees it empty.
        Map<String, Map<String, NotifyBean>> cacheProperties = this.cacheProperties;
        if (!cacheProperties.isEmpty()) {
            cacheProperties.clear();
        }
    }

    protected abstract void refreshNodes() throws ConfigurationException;

    /**
     * Notifies the cached data matching the listener's interests
     *
     * @param uri
     * @param listener
     */
    protected void notifyOnce(URI uri, NotifyListener<V> listener) {
        // Flattens every line into one map keyed by origin; when lines share an origin, the later
        // one wins. Only origins equal to an interest string are kept, with no wildcard expansion:
        // interests {"/a"} against cached origins {"/a","/b"} keep only "/a".
        Map<String, Map<String, NotifyBean>> cacheProperties = this.cacheProperties;
        Map<String, NotifyBean> vs = new HashMap<String, NotifyBean>();
        for (Map<String, NotifyBean> line : cacheProperties.values()) {
            vs.putAll(line);
        }
        Set<String> removed = new HashSet<String>(vs.keySet());
        Set<String> interests = toInterestString(listener.interests());
        removed.removeAll(interests);
        if (logger.isInfoEnabled()) {
            logger.info("try to get cache data for interests:" + interests);
        }
        for (String rm : removed) {
            vs.remove(rm);
        }
        // When nothing matches, no listener transaction is opened.
        if (vs == null || vs.isEmpty()) {
            return;
        }
        notifyAll(uri, new ArrayList<NotifyBean>(vs.values()));
    }

    private Set<String> toInterestString(Set<V> interests) {
        Set<String> ins = new HashSet<String>();
        for (Interest interest : interests) {
            ins.add(interest.getInterest());
        }
        return ins;
    }

    /**
     * Notify all listeners of uri.
     *
     * @param uri
     * @param notifyList list
     */
    protected synchronized void notifyAll(URI uri, List<NotifyBean> notifyList) {
        if (uri == null) {
            throw new IllegalArgumentException("notify uri == null");
        }
        if (notifyList == null) {
            throw new IllegalArgumentException("notify notifyList == null");
        }

        Map<String, List<NotifyBean>> result = new HashMap<String, List<NotifyBean>>();
        Map<String, Set<String>> categoryMap = new HashMap<String, Set<String>>();
        for (NotifyBean notify : notifyList) {
            // Every bean goes into lastCache before deduplication, so even beans dropped below
            // still reach the saved file.
            appendToCache(uri, notify.getOrigin(), notify);
            // Beans are grouped by toString, and within a group only the first bean of each
            // category is kept. Two beans with equal toString and category "consumer" deliver only
            // the first.
            String key = notify.toString();
            String categoryKey = notify.getCategory();
            List<NotifyBean> categoryList = result.get(key);
            if (categoryList == null) {
                categoryList = new ArrayList<NotifyBean>();
                result.put(key, categoryList);
            }
            Set<String> categorySet = categoryMap.get(key);
            if (categorySet == null) {
                categorySet = new HashSet<String>();
                categoryMap.put(key, categorySet);
            }
            if (categorySet.contains(categoryKey)) {
                continue;
            }
            categoryList.add(notify);
            categorySet.add(categoryKey);
        }
        categoryMap.clear();

        // If the list was empty, the method returns before touching any listener.
        if (result.size() == 0) {
            return;
        }
        Set<NotifyListener<V>> set = null;
        try {
            _subscribelock_.readLock().lock();
            // Listeners are copied under the read lock, so callbacks run unlocked and may
            // subscribe or unsubscribe without blocking other notification rounds.
            set = new HashSet<NotifyListener<V>>
                    (this.subscribed.get(uri));
        } finally {
            _subscribelock_.readLock().unlock();
        }
        for (NotifyListener<V> listener : set) {
            // Listeners whose interests match none of the beans receive neither a transaction nor
            // any callbacks.
            Map<String, List<NotifyBean>> filters = filter(listener, result);
            if (filters.size() == 0) {
                continue;
            }
            // Each bean is delivered inside the listener's begin/end transaction. A failing bean
            // is logged and the rest still arrive, and endTransaction is still reached.
            listener.beginTransaction();
            for (Map.Entry<String, List<NotifyBean>> entry : filters.entrySet()) {
                List<NotifyBean> categoryList = entry.getValue();
                for (NotifyBean notify : categoryList) {
                    try {
                        listener.notify(notify);
                    } catch (Exception ex) {
                        if (logger.isWarnEnabled())
                            logger.warn("注册中心推送数据解析出错,出错信息:" + notify.toString() + ",数据内容为: "
                                    + notify.getUris(), ex);
                    }
                }
            }
            listener.endTransaction();
        }
    }

    private Map<String, List<NotifyBean>> filter(NotifyListener<V> listener, Map<String, List<NotifyBean>> result) {
        Map<String, List<NotifyBean>> beans = new HashMap<String, List<NotifyBean>>();
        Set<V> interests = listener.interests();
        for (Map.Entry<String, List<NotifyBean>> entry : result.entrySet()) {
            String category = entry.getKey();
            List<NotifyBean> intBeans = new ArrayList<NotifyBean>();
            for (NotifyBean bean : entry.getValue()) {
                String path = bean.getOrigin();
                for (V ints : interests) {
                    String p = ints.getInterest();
                    if ("*".equals(p)) {
                        intBeans.add(bean);
                        break;
                    }
                    int index = p.lastIndexOf("*");
                    if (index == -1) {
                        if (p.equals(path)) {
                            intBeans.add(bean);
                            break;
                        }
                        continue;
                    }
                    String sub = p.substring(0, index);
                    if (path.startsWith(sub)) {
                        intBeans.add(bean);
                        break;
                    }
                }
            }
            if (intBeans.size() > 0)
                beans.put(category, intBeans);
        }
        return beans;
    }

    /**
     * Copy-on-write: a new inner map is filled and then put back, so the save thread iterating the
     * previous inner map never sees it change. The inner key is the origin path, and a repeated
     * path replaces its bean.
     */
    private void appendToCache(URI uri, String path, NotifyBean bean) {
        Map<String, NotifyBean> root = this.lastCache.get(bean.toString());

        if (root == null) {
            root = new HashMap<String, NotifyBean>();
        } else {
            root = new HashMap<String, NotifyBean>(root);
        }
        root.put(path, bean);
        this.lastCache.put(bean.toString(), root);
    }

    /**
     * Applies the same wildcard rules as the bean filter, but selects listeners that match a
     * single path; each listener is added at most once.
     */
    private Set<NotifyListener<V>> filter(Set<NotifyListener<V>> set, String path) {
        Set<NotifyListener<V>> listeners = new HashSet<NotifyListener<V>>();
        for (NotifyListener<V> listener : set) {

            for (Interest ints : listener.interests()) {
                String p = ints.getInterest();
                if ("*".equals(p)) {
                    listeners.add(listener);
                    break;
                }
                int index = p.lastIndexOf("*");
                if (index == -1) {
                    if (p.equals(path)) {
                        listeners.add(listener);
                        break;
                    }
                    continue;
                }
                String sub = p.substring(0, index);
                if (path.startsWith(sub)) {
                    listeners.add(listener);
                    break;
                }
            }
        }
        return listeners;
    }

    /**
     * Returns true as soon as any listener under any URI has an interest matching the path. Sets
     * are copied under the read lock and checked without it.
     */
    protected boolean hasNotices(String path) {
        List<Set<NotifyListener<V>>> list = null;
        try {
            _subscribelock_.readLock().lock();
            list = new ArrayList<Set<NotifyListener<V>>>(this.subscribed
                    .values());
        } finally {
            _subscribelock_.readLock().unlock();
        }

        for (Set<NotifyListener<V>> listeners : list) {
            if (filter(listeners, path).size() > 0)
                return true;
        }
        return false;
    }

    /**
     * Returns the live key view of watched, not a copy, covering only URIs that have had a watch
     * registered.
     */
    protected Set<URI> allURIs() {
        return this.watched.keySet();
    }

    protected boolean hasChildListener(ChildListener listener){
        return this.childListeners.contains(listener);
    }

    /**
     * Union of all listeners' interests across every URI; equal interests collapse under the
     * equality of V.
     */
    protected Set<V> subscribePaths() {
        List<Set<NotifyListener<V>>> list = null;
        try {
            _subscribelock_.readLock().lock();
            list = new ArrayList<Set<NotifyListener<V>>>(this.subscribed
                    .values());
        } finally {
            _subscribelock_.readLock().unlock();
        }
        Set<V> paths = new HashSet<V>(10);
        for (Set<NotifyListener<V>> listeners : list) {
            for (NotifyListener<V> listener : listeners) {
                paths.addAll(listener.interests());
            }
        }
        return paths;
    }

}
