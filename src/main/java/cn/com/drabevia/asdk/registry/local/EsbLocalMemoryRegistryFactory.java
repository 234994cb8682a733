/*
 * Hands out the single in-memory registry for every URI, whatever the URI holds. destoryClient
 * leaves that registry untouched, so the shared maps outlive any one client.
 */
package cn.com.drabevia.asdk.registry.local;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.core.registry.Registry;
import cn.com.drabevia.asdk.registry.AbstractRegistryFactory;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

public class EsbLocalMemoryRegistryFactory extends AbstractRegistryFactory {
    private static final Logger logger = LoggerFactory.getLogger(EsbLocalMemoryRegistryFactory.class);

    @Override
    protected void destoryClient(Registry registry) {
        // nothing
    }

    @Override
    protected Registry createClient(URI url) throws Exception {
        return EsbLocalMemoryRegistry.getInstance();
    }
}
