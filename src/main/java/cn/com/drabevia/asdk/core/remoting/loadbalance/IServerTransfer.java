package cn.com.drabevia.asdk.core.remoting.loadbalance;

import cn.com.drabevia.asdk.common.URI;

/**
 * @title 服务节点转发
 */
public interface IServerTransfer {

	/**
	 * 从{@link URI}中得到{@link ServerInstance}的子类
	 *
	 * @param uri
	 * @return ServerInstance的子类
	 */
	<T extends ServerInstance> T transfer(String serviceId, URI uri, Class<T> clz);

	/**
	 * 从{@link ServerInstance}转换成{@link URI}
	 *
	 */
	URI transfer(String serviceId, ServerInstance instance);

	/**
	 * 删除已经关联的server节点
	 *
	 */
	void remove(ServerInstance instance);
}
