/*
 * Exports and refers invokers through protocols that are created lazily and shared, each bound to
 * a configuration center and a registry that are themselves cached under keys derived from the
 * URI. Each of export, unExport, refer and unRefer first resolves the configuration node, then the
 * registry node, then the protocol, because the protocol is initialised with the other two. A
 * successful export or refer raises the reference count on both nodes. unExport and unRefer lower
 * those counts, and at zero or below they close the centers and drop and destroy the protocol.
 * Destroying the engine shuts down every cached protocol, then every configuration center, then
 * every registry, logging failures and continuing.
 */
package cn.com.drabevia.asdk.core;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.ServiceLoader;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.lifecycle.DefaultLifecycle;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;
import cn.com.drabevia.asdk.core.configuration.ConfigurationCenter;
import cn.com.drabevia.asdk.core.configuration.ConfigurationFactory;
import cn.com.drabevia.asdk.core.configuration.Interest;
import cn.com.drabevia.asdk.core.registry.Registry;
import cn.com.drabevia.asdk.core.registry.RegistryFactory;
import cn.com.drabevia.asdk.core.registry.combine.CombineRegistryFactory;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.Protocol;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 协议引擎
 *
 */
public class ProtocolEngine extends DefaultLifecycle {

    private static final Logger logger = LoggerFactory.getLogger(ProtocolEngine.class);

    /**
     * 配置中心：冗余
     * */
    private ConcurrentMap<String, ReferNode<ConfigurationNode>> configurationNodes = new ConcurrentHashMap<String, ReferNode<ConfigurationNode>>(2);
    /**
     * 注册中心：冗余
     * */
    private ConcurrentMap<String, ReferNode<Registry>> registries = new ConcurrentHashMap<String, ReferNode<Registry>>(2);
    /**
     * 协议
     * */
    private ConcurrentMap<String, Protocol<?>> protocolCache = new ConcurrentHashMap<String, Protocol<?>>(2);

    /**
     * Returns the invoker wrapped by the protocol. Both node counts rise only after
     * protocol.export returns, so an export that throws leaves the counts unchanged.
     */
    public <T> Invoker<T, ?> export(URI uri, Invoker<T, ?> invoker) {

        ReferNode<ConfigurationNode> configurationNode;
        ReferNode<Registry> registryNode;
        Protocol<IContext> protocol;
        // The order matters, because the protocol created below is initialised with this
        // configuration center and this registry.
        configurationNode = getOrCreateConfiguration(uri);
        registryNode = getOrCreateRegistry(uri);
        protocol = (Protocol<IContext>) getOrCreateProtocol(uri, configurationNode, registryNode);

        Invoker<T, IContext> newInvoker = protocol.export((Invoker<T, IContext>) invoker);
        configurationNode.increase();
        registryNode.increase();
        return newInvoker;
    }

    /**
     * The nodes are looked up by the invoker's own URI. If they were already released, fresh nodes
     * with count zero are created here, and tryRelease then drops their count to minus one and
     * closes them.
     */
    public void unExport(Invoker<?, ?> invoker) {
        ReferNode<ConfigurationNode> configurationNode = getOrCreateConfiguration(invoker.getURI());
        ReferNode<Registry> registryNode = getOrCreateRegistry(invoker.getURI());
        Protocol<?> protocol = getOrCreateProtocol(invoker.getURI(), configurationNode, registryNode);
        protocol.unExport(invoker);
        tryRelease(protocol, configurationNode, registryNode);
    }

    /**
     * Uses the same resolution and counting as export, but asks the protocol for a client-side
     * invoker of the given type.
     */
    public <T> Invoker<T, IContext> refer(Class<T> type, URI uri) {


        ReferNode<ConfigurationNode> configurationNode;
        ReferNode<Registry> registryNode;
        Protocol<IContext> protocol;
        configurationNode = getOrCreateConfiguration(uri);
        registryNode = getOrCreateRegistry(uri);
        protocol = (Protocol<IContext>) getOrCreateProtocol(uri, configurationNode, registryNode);

        Invoker<T, IContext> newInvoker = protocol.refer(type, uri);
        configurationNode.increase();
        registryNode.increase();
        return newInvoker;
    }

    /**
     * Mirrors unExport for invokers obtained through refer, including the release of both nodes.
     */
    public void unRefer(Invoker<?, ?> invoker) {
        ReferNode<ConfigurationNode> configurationNode = getOrCreateConfiguration(invoker.getURI());
        ReferNode<Registry> registryNode = getOrCreateRegistry(invoker.getURI());
        Protocol<?> protocol = getOrCreateProtocol(invoker.getURI(), configurationNode, registryNode);
        protocol.unRefer(invoker);
        tryRelease(protocol, configurationNode, registryNode);
    }

    @Override
    protected void destroyInternal() throws LifecycleException {
        // Shutdown runs protocols first, then configuration centers, then registries. A failure in
        // one entry is logged, and the loop moves on to the next entry.
        for (Protocol<?> protocol : protocolCache.values()) {
            try {
                protocol.destroy();
            } catch (Exception e) {
                logger.warn("failed to destroy protocol." + e.getMessage());
            }
        }

        for (ReferNode<ConfigurationNode> configurationNode : configurationNodes.values()) {
            try {
                ConfigurationCenter<?, ?> configurationCenter = configurationNode.value.center;
                // A configuration node can hold a null center when the factory found none, so a
                // null center is skipped.
                if (configurationCenter != null) {
                    configurationCenter.close();
                }
            } catch (IOException e) {
                logger.warn("failed to shutdown configuration center." + e.getMessage());
            }
        }

        for (ReferNode<Registry> registryNode : registries.values()) {
            try {
                registryNode.value.close();
            } catch (IOException e) {
                logger.warn("failed to shutdown registry." + e.getMessage());
            }
        }
    }

    /**
     * Closes a center once its shared count drops to zero or below. A closed node leaves its map,
     * and so does the protocol bound to it, which is destroyed; the next export or refer creates
     * them anew.
     */
    private void tryRelease(Protocol<?> protocol, ReferNode<ConfigurationNode> configurationNode, ReferNode<Registry> registryNode) {
        // Tracks whether either node left its map here; the protocol is considered for removal
        // only then.
        boolean released = false;
        if (configurationNode.release()) {
            // Removal matches by identity, since ReferNode keeps Object's equals. The center is
            // closed whether or not this thread was the one that removed the node.
            released = configurationNodes.values().remove(configurationNode);
            try {
                ConfigurationCenter<?, ?> configurationCenter = configurationNode.value.center;
                if (configurationCenter != null) {
                    configurationCenter.close();
                }
            } catch (IOException e) {
                logger.warn("failed to shutdown configuration center." + e.getMessage());
            }
        }

        if (registryNode.release()) {
            released |= registries.values().remove(registryNode);
            try {
                registryNode.value.close();
            } catch (IOException e) {
                logger.warn("failed to shutdown registry." + e.getMessage());
            }
        }
        // The protocol is destroyed only if this call removed it from the cache. When two releases
        // race, only one removal succeeds, so the protocol is destroyed once.
        if (released && protocolCache.values().remove(protocol)) {
            try {
                protocol.destroy();
            } catch (Exception e) {
                logger.warn("failed to destroy protocol." + e.getMessage());
            }
        }
    }


    private Protocol<?> getOrCreateProtocol(URI uri,
                                        ReferNode<ConfigurationNode> configurationNode,
                                        ReferNode<Registry> registryNode) {
        String protocolName = uri.getParameter(Constants.PROTOCOL_NAME_KEY);
        String registryName = uri.getParameter(Constants.REGISTRY_NAME_KEY);
        String confCenterName = uri.getParameter(Constants.CONFIGURATION_NAME_KEY);
        // The key joins the three raw parameters with underscores, so an absent one appears as the
        // text null. For example, protocol p1, no configuration name and registry r1 give
        // p1_null_r1.
        String protocolKey = protocolName + '_' + confCenterName + '_' + registryName;
        // The lock ensures that only one protocol is built and initialised per key.
        synchronized (protocolCache) {
            Protocol<?> protocol = protocolCache.get(protocolKey);
            if (protocol != null) {
                return protocol;
            }
            protocol = (Protocol<?>) ServiceLoader.getServiceLoader(Protocol.class)
                    .getAdaptiveService(protocolName);
            if (protocol == null) {
                throw new IllegalArgumentException(String.format("No such protocol.[%s]", protocolName));
            }
            Protocol<?> old = protocolCache.putIfAbsent(protocolKey, protocol);
            if (old != null) {
                protocol = old;
            } else {
                // Only a newly cached protocol is initialised, with the nodes passed on this call.
                // Later callers that share the key get it as it is, even when their URIs resolve
                // to other nodes.
                protocol.init(uri, configurationNode.value.center, registryNode.value);
            }
            return protocol;
        }

    }

    private ReferNode<Registry> getOrCreateRegistry(URI uri) {

        // When the registry name parameter is absent, the service loader is asked for the name
        // true.
        String registryName = uri.getParameter(Constants.REGISTRY_NAME_KEY, "true");
        String key = uri.toRegistryKey();
        // This is a lock-free fast path. The lookup is repeated under the lock so that two threads
        // cannot both build a registry for the same key.
        ReferNode<Registry> registry = registries.get(key);
        if (registry != null) {
            return registry;
        }

        if (logger.isInfoEnabled()) {
            logger.info("协议发布到注册中心类型为:" + registryName);
        }

        synchronized (registries) {
            registry = registries.get(key);
            if (registry != null) {
                return registry;
            }
            RegistryFactory registryFactory = null;
            RegistryFactory master = getRegistryFromLoader(registryName);
            registryFactory = master;
            // Extra registries listed under REGISTRY_OTHERS_KEY each get a factory chosen by their
            // own registry name. The master factory and these factories are then combined into one
            // factory.
            List<URI> others = uri.asList(Constants.REGISTRY_OTHERS_KEY);
            if (others != null && !others.isEmpty()) {
                Map<URI, RegistryFactory> factoryMap = new HashMap<URI, RegistryFactory>();
                for (URI other : others) {
                    String type = other.getParameter(Constants.REGISTRY_NAME_KEY, "true");
                    factoryMap.put(other, getRegistryFromLoader(type));
                }
                registryFactory = new CombineRegistryFactory(master, factoryMap);
            }

            // This branch is reached only when no other registries are listed and the loader
            // returned no master factory.
            if (registryFactory == null) {
                throw new IllegalArgumentException(String.format("No such protocol.[%s]", registryName));
            } else {
                try {
                    // The factory is started before the registry is fetched. Any failure is
                    // rethrown unchecked and nothing is cached, so the next call tries again.
                    registryFactory.start();
                    // A new node starts at count zero, and the calling export or refer raises it.
                    registry = new ReferNode<Registry>();
                    registry.value = registryFactory.getRegistry(uri);
                    registries.put(key, registry);

                    return registry;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }


        }
    }

    private RegistryFactory getRegistryFromLoader(String registryName) {
        return ServiceLoader.getServiceLoader(RegistryFactory.class).getAdaptiveService(registryName);
    }

    private ReferNode<ConfigurationNode> getOrCreateConfiguration(URI uri){
        String configurationName = uri.getParameter(Constants.CONFIGURATION_NAME_KEY, "true");
        String key = uri.toConfigurationKey();
        ReferNode<ConfigurationNode> configuration = configurationNodes.get(key);
        if (configuration != null) {
            return configuration;
        }

        if (logger.isInfoEnabled()) {
            logger.info("协议发布到配置中心类型为:" + configurationName);
        }
        // Uses the same check-then-lock pattern as the registry lookup, so there is at most one
        // configuration node per key.
        synchronized (configurationNodes) {
            configuration = configurationNodes.get(key);
            if (configuration != null) {
                return configuration;
            }
            ConfigurationFactory<?, ?> configurationFactory =
                    ServiceLoader.getServiceLoader(ConfigurationFactory.class).getAdaptiveService(configurationName);
            // The service loader returning no factory for the configured name is reported as an
            // illegal argument.
            if (configurationFactory == null) {
                throw new IllegalArgumentException(String.format("No such protocol.[%s]", configurationName));
            } else {
                try {
                    configurationFactory.start();
                    ConfigurationCenter<Interest, Object> configurationCenter
                            = ((ConfigurationCenter<Interest, Object>) configurationFactory.getConfiguration(uri));

                    ConfigurationNode node = new ConfigurationNode();
                    node.center = configurationCenter;
                    configuration = new ReferNode<ConfigurationNode>();
                    configuration.value = node;
                    configurationNodes.put(key, configuration);
                    // A null center is still cached, so later calls reuse this node without asking
                    // the factory again. The protocol then receives a null center at init.
                    if (configurationCenter == null) {
                        if (logger.isInfoEnabled()) {
                            logger.info(String.format("未找到配置管理中心，运维功能将不可用。[%s]", uri));
                        }

                    }

                    return configuration;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Wrapping the center lets a configuration node exist and be counted even when the center is
     * null.
     */
    private static class ConfigurationNode {
        ConfigurationCenter<?, ?> center;
    }

    /**
     * Pairs a shared resource with a count of the exports and refers currently using it.
     */
    private static class ReferNode<T> {
        T value;
        private AtomicInteger refs = new AtomicInteger();

        void increase() {
            refs.incrementAndGet();
        }

        boolean release() {
            // Reports a release once the count reaches zero or goes below it. For example, two
            // increases followed by two releases give 1, which is false, and then 0, which is
            // true.
            return refs.decrementAndGet() <= 0;
        }
    }

}
