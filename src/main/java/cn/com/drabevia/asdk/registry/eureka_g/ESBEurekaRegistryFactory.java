/*
 * Builds and tears down Eureka-backed registries for the factory base. createClient constructs an
 * ESBEurekaRegistry for the URI and starts it before returning, so callers receive a running
 * registry.
 */
package cn.com.drabevia.asdk.registry.eureka_g;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.core.registry.Registry;
import cn.com.drabevia.asdk.registry.AbstractRegistryFactory;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.io.IOException;

/**
 * esb eureka registry factory used for client instance registry
 */
public class ESBEurekaRegistryFactory extends AbstractRegistryFactory {
    private static final Logger logger = LoggerFactory.getLogger(ESBEurekaRegistryFactory.class);

    @Override
    protected void destoryClient(Registry registry) {
        try {
            // Close failures are only logged, so teardown never throws to the caller.
            registry.close();
        } catch (IOException e) {
            if (logger.isErrorEnabled()) {
                logger.error("Failed to destroy registry client", e);
            }
        }
    }

    @Override
    protected Registry createClient(URI url) throws Exception {
        ESBEurekaRegistry registry = new ESBEurekaRegistry(url);
        registry.start();
        return registry;
    }
}
