package cn.com.drabevia.asdk.registry.eureka;

/**
 * eureka_g's health check handler, over this registry's discovery: the indicator's status becomes
 * the instance's Eureka status.
 */
public class DefaultHealthCheckHandler extends cn.com.drabevia.asdk.registry.eureka_g.DefaultHealthCheckHandler {

    public DefaultHealthCheckHandler(EurekaDiscovery discovery) {
        super(discovery::instanceHealth);
    }
}
