/*
 * Service-provider contract, loaded as a singleton, through which the native protocol gets its
 * entry-point manager and instance deactivation callback.
 */
package cn.com.drabevia.asdk.remoting.natives;

import cn.com.drabevia.asdk.common.annotation.SPI;
import cn.com.drabevia.asdk.remoting.natives.entrypoint.EntryPointManager;

@SPI(singleton = true)
public interface Framework {

    /**
     * 获取适用于 native 协议的入口点管理器
     */
    EntryPointManager entryPointManager();

    /**
     * 获取注销回调
     */
    InstanceCallback instanceCallback();
}
