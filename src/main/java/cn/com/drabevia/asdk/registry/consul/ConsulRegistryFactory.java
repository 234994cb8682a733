/*
 * Plugs Consul-backed registries into AbstractRegistryFactory. createClient builds a
 * ConsulRegistry for a URI and starts it before handing it back. destoryClient closes one and logs
 * a close failure instead of rethrowing it.
 */
package cn.com.drabevia.asdk.registry.consul;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.core.registry.Registry;
import cn.com.drabevia.asdk.registry.AbstractRegistryFactory;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsulRegistryFactory extends AbstractRegistryFactory {
    
    private static final Logger logger = LoggerFactory.getLogger(ConsulRegistryFactory.class);
    
    @Override
    protected void destoryClient(Registry registry) {
        try {
            registry.close();
        } catch (IOException e) {
            logger.error("failed to close registry.", e);
        }
    }
    
    @Override
    protected Registry createClient(URI uri) throws Exception {
        ConsulRegistry client = new ConsulRegistry(uri);
        // Any exception from construction or start propagates to the caller, so an unstarted
        // client is never returned.
        client.start();
        return client;
    }
}
