package cn.com.drabevia.asdk.monitor.aim;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.annotation.SPI;
import cn.com.drabevia.asdk.core.IDataManager;

/**
 * 监控产生工厂
 * @see Monitor
 *
 */
@SPI(singleton = true,value = "default")
public interface MonitorFactory {
	/**
	 * 监控产生
	 * @param uri 资源标识
	 * @param dataManager 数据管理器
	 * @return 监控
	 */
	Monitor getMonitor(URI uri, IDataManager dataManager);

	void destroy();
}
