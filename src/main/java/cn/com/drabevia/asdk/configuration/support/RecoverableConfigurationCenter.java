/*
 * Reconnect recovery for a configuration center. refreshNodes first subscribes each path from
 * subscribePaths again, then arms one watch for each listener of each watched interest on every
 * URI. Failures are logged and do not stop the loop. A listener whose watch cannot be armed is
 * told the state is inactive.
 */
package cn.com.drabevia.asdk.configuration.support;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.ConfigurationException;
import cn.com.drabevia.asdk.configuration.AbstractConfigurationCenter;
import cn.com.drabevia.asdk.core.configuration.Interest;
import cn.com.drabevia.asdk.core.configuration.StructureStateListener;

import java.util.Map;
import java.util.Set;

public abstract class RecoverableConfigurationCenter<T, V extends Interest> extends AbstractConfigurationCenter<T, V> {

	public RecoverableConfigurationCenter(final URI uri) {
		super(uri);
	}

	@Override
	protected final void refreshNodes() throws ConfigurationException {

		Set<V> paths = subscribePaths();

		for (V path : paths) {

			try {

				// A failing path is logged and skipped, so one bad path does not block the others
				// or the watch recovery below.
				doSubscribe(getURI(), path);
			} catch (Exception e) {

				logger.error(String.format("刷新节点数据失败。路径：[%s]", path), e);
			}
		}

		for (URI uri : allURIs()) {

			for (Map.Entry<V, Set<StructureStateListener>> entry : watcher(uri).entrySet()) {

				Exception lastException = null;
				if (logger.isInfoEnabled()) {
					logger.info("Recover Monitor state on: " + entry.getKey());
				}

				for (StructureStateListener listener : entry.getValue()) {
					try {

						watchOnetime(uri, entry.getKey(), listener);
					} catch (Exception e) {

						// Reporting inactive hands the failure to the listener; a MonitorManager
						// listener then retries later or tears the key down.
						listener.stateChanged(StructureStateListener.State.inactive);
						lastException = e;
					}
				}

				// Only the last failure for each interest is logged, once, after all its listeners
				// have been tried.
				if (lastException != null) {

					logger.error(String.format("刷新节点数据失败。路径：[%s], Msg=%s", entry.getKey(), lastException.getMessage()));
				}
			}
		}
	}
}
