package cn.com.drabevia.asdk.core.remoting.loadbalance;

import java.util.Set;

/**
 * 当后端服务信息发生改变，触发事件动作
 * @param <T>
 */
public interface IServerUpdater<T extends ServerInstance> {
	/**
	 * 可以达到动态地更新服务注册表的目的
	 *
	 * @param current
	 * @param added
	 * @param removed
	 */
	void updateIfNecessary(Set<T> current, Set<T> added, Set<T> removed);
}
