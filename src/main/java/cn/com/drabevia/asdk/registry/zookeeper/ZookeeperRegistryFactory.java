/*
 * Supplies ZooKeeper-backed registries to the parent factory: createClient builds and starts a
 * ZookeeperRegistry for the given URI before handing it back, and destoryClient closes an existing
 * registry.
 */
package cn.com.drabevia.asdk.registry.zookeeper;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.core.registry.Registry;
import cn.com.drabevia.asdk.registry.AbstractRegistryFactory;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.io.IOException;

public class ZookeeperRegistryFactory extends AbstractRegistryFactory {

    private static final Logger logger = LoggerFactory.getLogger(ZookeeperRegistryFactory.class);

    @Override
    protected void destoryClient(Registry existing) {
        try {
            existing.close();
        } catch (IOException e) {
            // A failed close is only logged at warn level, so teardown carries on instead of
            // propagating the IOException.
            logger.warn("failed to destory registry client.", e);
        }
    }

    @Override
    protected Registry createClient(URI registryURI) throws Exception {
        ZookeeperRegistry registry = new ZookeeperRegistry(registryURI);
        registry.start();
        return registry;
    }

}
