/*
 * Extends the discovery client with a hook that hands it an IDataManager holding
 * configuration-center data.
 */
package cn.com.drabevia.asdk.core;

import cn.com.drabevia.asdk.core.registry.DiscoveryClient;

public interface ComplexDiscoveryClient extends DiscoveryClient {

    /**
     * 配置中心数据
     *
     * @param manager 配置中心数据
     */
    void wrap(IDataManager manager);
}
