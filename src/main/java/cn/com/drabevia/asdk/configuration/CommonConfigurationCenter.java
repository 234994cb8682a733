/*
 * Template for a node-tree configuration center built on the failback base. Subclasses supply the
 * client and the node operations (create, delete, list children, watch, unregister), and this
 * class runs client creation in init and client start in start, each before the parent step.
 * ServiceRegistered first removes a URI's prior registration. Then, for non-generic provider URIs,
 * it merges service-level and per-scenario-method properties into URL-encoded child nodes under
 * the consumer registry path. Subscriptions resolve a BeanCreator from the interest path and build
 * a NotifyBean from the decoded children returned by watch, recording each path's category in a
 * shared concurrent map.
 */
package cn.com.drabevia.asdk.configuration;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.NodeTree;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.ConfigurationException;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.common.util.URIUtils;
import cn.com.drabevia.asdk.configuration.support.FailbackConfigurationCenter;
import cn.com.drabevia.asdk.core.configuration.BeanCreator;
import cn.com.drabevia.asdk.core.configuration.Interest;
import cn.com.drabevia.asdk.core.configuration.NotifyBean;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 通用注册配置中心抽象类
 */
public abstract class CommonConfigurationCenter<T>
        extends FailbackConfigurationCenter<T, LockableInterest> {
    public CommonConfigurationCenter(URI uri) {
        super(uri);
    }

    @Override
    protected void initInternal() throws LifecycleException {
        try {
            // Client creation precedes the parent's init step. Its ConfigurationException is
            // rewrapped because this lifecycle method throws only LifecycleException.
            createConfigurationClient(getURI());
        } catch (ConfigurationException e) {
            throw new LifecycleException(e);
        }
        super.initInternal();
    }

    protected abstract void createConfigurationClient(URI uri)
            throws ConfigurationException;

    @Override
    protected void startInternal() throws LifecycleException {
        try {
            // Likewise, the client is started before the parent's start step runs.
            startClient(getURI());
        } catch (ConfigurationException e) {
            throw new LifecycleException(e);
        }
        super.startInternal();
    }

    protected abstract void startClient(URI uri) throws ConfigurationException;

    protected abstract void createNode(String path, boolean persistent)
            throws ConfigurationException;

    /**
     * Acts only on non-generic provider URIs; consumers and generic providers return without
     * touching the tree. Works from the URI alone: properties live under the consumer registry
     * path plus "/configs/properties", with one child per encoded URL string.
     */
    private void doAppendServiceConfigToRegistry(String parent, URI uri) throws IOException, ConfigurationException {
        String protocol = uri.getProtocol();
        if ("provider".equals(protocol)) {
            if (uri.getGeneric()) {
                return;
            }
            String parentVar = NodeTree.toConsumerRegistryPath(uri.getService(), uri.getVersion());
            String configPath = StringUtils.concat(parentVar, "/configs/properties");
            String expendProperties = uri.getParameter("expendproperties");
            Map<String, String> constoms = uri.toMap();
            // 获取扩展的信息
            Map<String, String> extendsMap = StringUtils.parseExtendPrpperties(expendProperties);
            // 子节点
            List<String> childrens = getChildren(configPath);
            // Each existing child is rewritten when toServicesCode reports keys to append. The new
            // node name is the old decoded URL with "&key=value" added per key, then re-encoded.
            // For example, child "a=1" with append {b=2} becomes the encoding of "a=1&b=2".
            if (childrens != null && childrens.size() > 0) {
                for (String child : childrens) {
                    // 子节点中有东西的时候
                    String remote = URI.decode(child);
                    // URL 转变为 MAP
                    Map<String, String> urlToMap = URI.URLRequest(remote);
                    StringBuilder builder = new StringBuilder();
                    Map<String, String> append = uri.toServicesCode(builder, constoms, urlToMap, extendsMap,
                            uri.getService());
                    String path = StringUtils.concat(configPath, "/", child);
                    // 校验有没有，如果有的话，重新赋值
                    if (append.size() > 0) {
                        // The properties are encoded in the node name itself, so changing them
                        // means deleting the old node and creating a new one.
                        deleteNode(path, true);
                        for (String key : append.keySet()) {
                            remote = remote + "&" + key + "=" + append.get(key);
                        }
                        logger.info(uri.getService() + "'s properties [" + append + "] append by protocol {"
                                + uri.getHost() + ":" + uri.getPort() + "}");
                        // 重新构建新地址做注册
                        String nowData = StringUtils.concat(configPath, "/", URI.encode(remote));
                        createNode(nowData, false);
                    }
                }
            } else {
                // 未被追加过的时候
                // 没有的节点都会走这里 构建一个新的节点
                StringBuilder builder = new StringBuilder();
                // With no children, or a null list, the URL is built from scratch in builder
                // against an empty remote map. A node is created only if toServicesCode reported
                // something to append.
                Map<String, String> append = uri.toServicesCode(builder, constoms, new HashMap<String, String>(),
                        extendsMap, uri.getService());
                // The path is computed before the size check but is used only when there is
                // something to append.
                String path = StringUtils.concat(configPath, "/", URI.encode(builder.toString()));
                if (append.size() > 0) {
                    logger.info(uri.getService() + "'s properties [" + append + "] append by protocol {"
                            + uri.getHost() + ":" + uri.getPort() + "}");
                    // 重新构建新地址做注册
                    createNode(path, false);
                }
            }

        }
    }

    protected abstract void deleteNode(String path, boolean b)
            throws ConfigurationException;

    /**
     * Per-scenario counterpart of the service-level pass. For every method in every scenario
     * entry, properties go under the consumer registry path plus
     * "/scenarios/<method>/<version>/properties". For example, method m with no version property
     * lands under ".../scenarios/m/1.0.0/properties".
     */
    private void doAppendRegistry(String parent, URI uri) throws IOException, ConfigurationException {
        String protocol = uri.getProtocol();
        if ("provider".equals(protocol)) {
            if (uri.getGeneric()) {
                return;
            }
            String parentVar = NodeTree.toConsumerRegistryPath(uri.getService(), uri.getVersion());
            String category = StringUtils.concat(parentVar, "/", "scenarios", "/");
            String scenariosCodes = uri.getScenariosCodes();
            Map<String, Map<String, String>> scenariosMap = StringUtils.toBuilderScenariosCodes0(scenariosCodes);
            Iterator<Map.Entry<String, Map<String, String>>> iterator = scenariosMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Map<String, String>> entry = iterator.next();
                Map<String, String> methods = entry.getValue();
                for (Map.Entry<String, String> mentry : methods.entrySet()) {
                    String method = mentry.getKey();
                    String properties = mentry.getValue();
                    Map<String, String> pMap = StringUtils.parseProperties(properties);
                    // 拿到配置的版本号
                    String version = pMap.get(Constants.COMMON_VERSION_KEY);
                    // 如果为空的话 给个默认值
                    if (version == null) {
                        version = "1.0.0";
                    }
                    // 属性的父节点
                    String parentPath = StringUtils.concat(category, method, "/", version, "/", "properties");
                    // 拿到子节点
                    List<String> childrens = getChildren(parentPath);
                    // Same rewrite-or-create logic as the service-level pass, except that
                    // toScenarioscode computes the additions from the method's parsed properties.
                    if (childrens != null && childrens.size() > 0) {
                        // 子节点中有东西的时候
                        for (String child : childrens) {
                            String remote = URI.decode(child);
                            Map<String, String> urlToMap = URI.URLRequest(remote);
                            StringBuilder builder = new StringBuilder();
                            Map<String, String> append = uri.toScenarioscode(builder, pMap, urlToMap, method);
                            String path = StringUtils.concat(parentPath, "/", child);
                            if (append.size() > 0) {
                                deleteNode(path, true);
                                for (String key : append.keySet()) {
                                    remote = remote + "&" + key + "=" + append.get(key);
                                }
                                logger.info(method + "'s properties [" + append + "] append by protocol {"
                                        + uri.getHost() + ":" + uri.getPort() + "}");
                                // 重新构建新地址做注册
                                String nowData = StringUtils.concat(parentPath, "/", URI.encode(remote));
                                createNode(nowData, false);
                            }
                        }
                    } else {

                        // 未被追加过的时候
                        // 没有的节点都会走这里 构建一个新的节点
                        StringBuilder builder = new StringBuilder();
                        Map<String, String> append = uri.toScenarioscode(builder, pMap, new HashMap<String, String>(),
                                method);
                        String path = StringUtils.concat(parentPath, "/", URI.encode(builder.toString()));
                        if (append.size() > 0) {
                            logger.info(method + "'s properties [" + append + "]append by protocol {" + uri.getHost()
                                    + ":" + uri.getPort() + "}");
                            // 重新构建新地址做注册
                            createNode(path, false);
                        }
                    }
                }
            }
        }
    }

    protected abstract java.util.List<String> getChildren(String parent) throws ConfigurationException;
    
    protected abstract boolean checkPath(String path) throws ConfigurationException;

    /**
     * Only "consumer" and "provider" are accepted. In ServiceRegistered this runs first, so an
     * unknown protocol fails before any node is removed.
     */
    private String toRegCategoryPath(URI uri) throws ConfigurationException {
        String protocol = uri.getProtocol();
        if ("consumer".equals(protocol)) {
            return createConsumerRegistryPath(uri.getSystemCode());
        } else if ("provider".equals(protocol)) {
            return createProviderRegistryPath(uri.getSystemCode());
        } else {
            throw new ConfigurationException(String.format("未知的协议:%s", protocol));
        }
    }

    protected abstract String createProviderRegistryPath(String systemCode);

    protected abstract String createConsumerRegistryPath(String systemCode);

    /**
     * The path and category are resolved before _doUnregister, so a bad protocol changes nothing.
     * Apart from being passed as parent, they feed only the debug log and the error message. Any
     * exception, checked or not, is rethrown as a RuntimeException naming the URI, this center's
     * URI and the path.
     */
    public final void ServiceRegistered(URI uri) throws ConfigurationException {
        String path = null;
        try {
            path = toRegCategoryPath(uri);
            String category = toRegCategory(uri);
            _doUnregister(uri);
            doAppendServiceConfigToRegistry(path, uri);
            doAppendRegistry(path, uri);
            if (logger.isDebugEnabled()) {
                logger.debug("注册节点路径为:" + path + category);
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to register " + uri + " to zookeeper " + getURI() + ", path: " + path
                    + ", cause: " + e.getMessage(), e);
        }
    }

    /**
     * Unregistering skips the protocol check and delegates straight to the subclass.
     */
    public final void ServiceUnregistered(URI uri) throws ConfigurationException {
        _doUnregister(uri);
    }

    /**
     * Maps provider to "/providers" and consumer to "/consumers". The suffix appears only in the
     * debug message.
     */
    private String toRegCategory(URI uri) throws ConfigurationException {
        String protocol = uri.getProtocol();
        if ("provider".equals(protocol)) {
            return "/providers";
        } else if ("consumer".equals(protocol)) {
            return "/consumers";
        } else {
            throw new ConfigurationException("Failed to register " + uri + " to zookeeper " + getURI()
                    + ",  protocol unknow");
        }
    }

    protected abstract void _doUnregister(URI uri);

    protected abstract void deleteNodeAsync(String path, IOperationCallback callback)
            throws ConfigurationException, IOException;

    /**
     * Keyed by interest path and filled by toProtocol; protocol(path) reads it back.
     */
    private final Map<String, String> protocols = new ConcurrentHashMap<String, String>(128);

    @Override
    protected NotifyBean _doSubscribe(URI uri, LockableInterest path) throws ConfigurationException {
        String category = toProtocol(path);
        BeanCreator creator = BeanCreators.valueOf(category, path.getInterest());
        if (creator == null) {
            logger.warn(String.format("订阅路径失败，找不到路径[%s]的处理器", path));
            return null;
        }
        List<String> childs = URIUtils.toDecode(this.watch(path));
        NotifyBean bean = creator.build(path.getInterest(), childs);
        bean.setOrigin(path.getInterest());
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("订阅路径成功--> \"%s\"", path));
        }
        return bean;
    }

    @Override
    protected void _doUnsubscribe(URI uri, LockableInterest listener)
            throws ConfigurationException {
    }

    protected abstract java.util.List<String> watch(Interest interest) throws ConfigurationException;

    protected String toProtocol(DefaultInterest path) {
        // Only the first category seen for a path is stored. Later calls with a different category
        // still return their own category but leave the map unchanged.
        if (!this.protocols.containsKey(path.getInterest())) {
            this.protocols.put(path.getInterest(), path.getCategory());
        }
        return path.getCategory();
    }

    protected String protocol(String path) {
        // Returns null for paths never passed through toProtocol.
        return this.protocols.get(path);
    }

}
