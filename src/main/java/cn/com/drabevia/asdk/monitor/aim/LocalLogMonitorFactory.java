/*
 * Supplies LocalLogMonitor instances to the AbstractMonitorFactory cache; unlike
 * KafkaMonitorFactory, it registers no shutdown hook.
 */
package cn.com.drabevia.asdk.monitor.aim;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.monitor.AbstractMonitorFactory;

public class LocalLogMonitorFactory extends AbstractMonitorFactory {

	@Override
	protected Monitor createMonitor(URI uri, IDataManager dataManager) {
		return new LocalLogMonitor(uri, dataManager);
	}

}
