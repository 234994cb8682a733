/*
 * Lifecycle-managed SPI factory that builds a Registry from a URI or from a default address; its
 * SPI annotation names "zookeeper".
 */
package cn.com.drabevia.asdk.core.registry;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.annotation.SPI;
import cn.com.drabevia.asdk.common.exception.RegistryException;
import cn.com.drabevia.asdk.common.lifecycle.ILifecycle;

/**
 * 注册中心工厂
 */
@SPI("zookeeper")
public interface RegistryFactory extends ILifecycle {

    Registry getRegistry(URI url) throws RegistryException;

    /**
     * 使用默认地址获取注册中心
     */
    Registry getRegistry() throws RegistryException;
}
