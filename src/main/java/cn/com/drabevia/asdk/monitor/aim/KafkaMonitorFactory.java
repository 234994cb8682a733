/*
 * Builds an EsbKafkaMonitor for the AbstractMonitorFactory cache and registers it with
 * ShutDownHook before returning it.
 */
package cn.com.drabevia.asdk.monitor.aim;

import cn.com.drabevia.asdk.common.ShutDownHook;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.monitor.AbstractMonitorFactory;

public class KafkaMonitorFactory extends AbstractMonitorFactory {

	@Override
	protected Monitor createMonitor(URI uri, IDataManager dataManager) {
		EsbKafkaMonitor esbKafkaMonitor = new EsbKafkaMonitor(uri, dataManager);
		ShutDownHook.addShutDown(esbKafkaMonitor);
		return esbKafkaMonitor;
	}

}
