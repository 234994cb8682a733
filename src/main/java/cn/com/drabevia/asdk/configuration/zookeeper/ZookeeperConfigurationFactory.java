/*
 * Creates and tears down ZooKeeper-backed configuration centers for the shared factory base.
 * createClient returns null when the URI has no configuration address; otherwise it builds a
 * center and starts it. destoryClient closes a center, logging an IOException instead of passing
 * it on.
 */
package cn.com.drabevia.asdk.configuration.zookeeper;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.configuration.AbstractConfigurationFactory;
import cn.com.drabevia.asdk.configuration.LockableInterest;
import cn.com.drabevia.asdk.core.configuration.ConfigurationCenter;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.io.IOException;

import org.apache.curator.framework.CuratorFramework;

public class ZookeeperConfigurationFactory extends AbstractConfigurationFactory<LockableInterest, CuratorFramework> {

	private static final Logger logger = LoggerFactory.getLogger(ZookeeperConfigurationFactory.class);

	@Override
	protected void destoryClient(ConfigurationCenter<LockableInterest, CuratorFramework> registry) {
		try {
			registry.close();
		} catch (IOException e) {
			logger.warn("failed to destory configuration client.", e);
		}
	}

	@Override
	protected ConfigurationCenter<LockableInterest, CuratorFramework> createClient(URI uri) throws Exception {
		String address = uri.getConfigurationAddress();
		if (StringUtils.isBlank(address)) {
			return null;
		}
		ZookeeperConfigurationCenter center = new ZookeeperConfigurationCenter(uri);
		// The center is returned only after start has been called on it.
		center.start();
		return center;
	}
}
