/*
 * Supplies AIMMonitor instances to the cache in AbstractMonitorFactory, passing the URI and data
 * manager straight through.
 */
package cn.com.drabevia.asdk.monitor.aim;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.monitor.AbstractMonitorFactory;

public class AIMMonitorFactroy extends AbstractMonitorFactory {

	@Override
	protected Monitor createMonitor(URI uri, IDataManager dataManager) {
		return new AIMMonitor(uri, dataManager);
	}

}
