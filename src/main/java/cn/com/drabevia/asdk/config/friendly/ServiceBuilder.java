/*
 * Builds a producer ServiceConfig from the implementation object, the service identity, the async
 * flag and the shared protocol config assembled by CommonBuilder, with that protocol marked as
 * bound.
 */
package cn.com.drabevia.asdk.config.friendly;

import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.config.provider.ServiceConfig;

/**
 * 生产者配置声明类
 * 1. 生产配置{@link #build()}
 */
public class ServiceBuilder extends CommonBuilder<ServiceConfig, ServiceBuilder> {
    private Object impl;
    private String service;
    private String version;
    private boolean async;

    @Override
    public ServiceConfig build() {
        ServiceConfig serviceConfig = new ServiceConfig();
        serviceConfig.setScenarios(impl);
        serviceConfig.setAsync(async);
        serviceConfig.setService(service);
        serviceConfig.setVersion(version);

        serviceConfig.setProtocol(this.withProtocol());

        // The physical group comes from the protocol config: after physicalGroup("g1"), build sets
        // "g1", and if it was never set or is empty, "*" is used. withProtocol here creates the
        // protocol config if no setter has made it yet.
        if (StringUtils.isNotEmpty(this.withProtocol().getPhysicalGroup())) {
            serviceConfig.setPhysicalGroup(this.withProtocol().getPhysicalGroup());
        } else {
            serviceConfig.setPhysicalGroup("*");
        }
        return serviceConfig;
    }

    /**
     * 实现类的实例对象
     *
     * @param obj implement
     * @return Service Builder
     */
    public ServiceBuilder impl(Object obj) {
        this.impl = obj;
        return this;
    }

    /**
     * 生产端服务唯一标识
     *
     * @param service producer
     * @param version producer
     * @return Service Builder
     */
    public ServiceBuilder service(String service, String version) {
        this.service = service;
        this.version = version;
        return this;
    }

    /**
     * 异步服务
     *
     * @param async async
     * @return Service Builder
     */
    public ServiceBuilder async(boolean async) {
        this.async = async;
        return this;
    }

    @Override
    protected boolean isBind() {
        // Producers bind: withProtocol passes this value to the protocol config's setBind.
        return true;
    }
}
