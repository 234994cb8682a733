package cn.com.drabevia.asdk.core.configuration;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.annotation.SPI;
import cn.com.drabevia.asdk.common.lifecycle.ILifecycle;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;

/**
 * 注册中心工厂类,所有注册中心均以该接口{@link ConfigurationFactory}的子类实现
 * 具体实现类通过扩展接口SPI(Service Provider Interface)实现
 *
 */
@SPI("zookeeper")
public interface ConfigurationFactory<T extends Interest, V> extends ILifecycle {

    /**
     * 返回该工厂类对应的注册中心对象
     * 
     * @param configuration
     *            注册中心对应的URI
     * @return 根据configuration的不同返回与之相应的实现类{@link ConfigurationCenter}
     * @throws LifecycleException
     */
    ConfigurationCenter<T, V> getConfiguration(URI configuration) throws LifecycleException;

    /**
     * 返回该配置的默认的ConfigurationCenter实现
     * 
     * @return 默认的{@link ConfigurationCenter}实现
     */
    ConfigurationCenter<T, V> getConfiguration();
}
