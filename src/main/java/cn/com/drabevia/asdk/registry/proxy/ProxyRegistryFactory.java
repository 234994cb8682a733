/*
 * Creates a ProxyRegistry for each URI the base factory asks for and closes it when the client is
 * destroyed. Any exception from close is logged at error level and not passed on to the caller.
 */
package cn.com.drabevia.asdk.registry.proxy;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.core.registry.Registry;
import cn.com.drabevia.asdk.registry.AbstractRegistryFactory;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

public class ProxyRegistryFactory extends AbstractRegistryFactory {

    private static final Logger logger = LoggerFactory.getLogger(ProxyRegistryFactory.class);
    
    @Override
    protected void destoryClient(Registry registry) {
        try {
            registry.close();
        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("Failed to destroy proxy registry client", e);
            }
        }
    }

    @Override
    protected Registry createClient(URI url) throws Exception {
        return new ProxyRegistry(url);
    }

}
