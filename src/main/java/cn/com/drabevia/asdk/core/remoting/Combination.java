/*
 * Joins the configuration-center and registry contracts into one type, and also exposes each of
 * the two parts through its own getter.
 */
package cn.com.drabevia.asdk.core.remoting;

import cn.com.drabevia.asdk.core.configuration.ConfigurationCenter;
import cn.com.drabevia.asdk.core.configuration.Interest;
import cn.com.drabevia.asdk.core.registry.Registry;

/**
 * 组合，
 * 把Registry和 ConfigurationCenter 的功能合并为一个接口
 */

public interface Combination<T extends Interest, V>
        extends ConfigurationCenter<T, V>, Registry {

    ConfigurationCenter<T, V> getConfigurationCenter();

    Registry getRegistry();

}
