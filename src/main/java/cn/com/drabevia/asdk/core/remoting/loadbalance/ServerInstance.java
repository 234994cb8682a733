package cn.com.drabevia.asdk.core.remoting.loadbalance;

import cn.com.drabevia.asdk.common.URI;

/**
 * 后端可容错服务
 *
 * @see cn.com.drabevia.asdk.core.remoting.loadbalance.impl.ZkDiscoveryServerInstance
 */
public interface ServerInstance {
	/**
	 * 获取服务连接uri
	 *
	 * @return
	 */
	URI uri();

	/**
	 * 获取服务唯一标识
	 *
	 * @return
	 */
	String identify();

	/**
	 * 获取服务实例，可以是ZkDiscoveryServerInstance或者PanProtocolServerInstance
	 *
	 * @param <T>
	 * @return
	 */
	<T> T get();

	/**
	 * 获取注册中心节点信息
	 */
	String getGlobalDesc();

	/**
	 * 通知为不可达
	 */
	void disable();
}
