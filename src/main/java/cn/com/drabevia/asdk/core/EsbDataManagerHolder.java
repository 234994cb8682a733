package cn.com.drabevia.asdk.core;

import cn.com.drabevia.asdk.common.annotation.SPI;

/**
 * esb规则配置数据同步管理
 * */
@SPI(value = "EsbDataManagerHolder", singleton = true)
public interface EsbDataManagerHolder {

    /**
     * 添加数据管理器
     * @param manager 配置中心数据
     * */
    void addDataManager(IDataManager manager);

    /**
     * 移除数据管理器
     * @param manager 配置中心数据
     * */
    void removeDataManager(IDataManager manager);
}
