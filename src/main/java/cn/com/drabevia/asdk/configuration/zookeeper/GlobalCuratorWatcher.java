/*
 * Handles ZooKeeper child-change and node-deletion events for a ZookeeperConfigurationCenter by
 * reading the node's children and handing them to configuration.change. The children are re-read
 * with this watcher set again only while the center still has notices for the path. A Curator
 * listener sets a closed flag on CLOSING, and after that refreshChildren does nothing.
 */
package cn.com.drabevia.asdk.configuration.zookeeper;

import cn.com.drabevia.asdk.common.ZookeeperHelper;
import cn.com.drabevia.asdk.common.exception.ConfigurationException;
import cn.com.drabevia.asdk.common.util.URIUtils;
import cn.com.drabevia.asdk.core.configuration.Interest;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.CuratorEvent;
import org.apache.curator.framework.api.CuratorEventType;
import org.apache.curator.framework.api.CuratorListener;
import org.apache.curator.framework.api.CuratorWatcher;
import org.apache.zookeeper.WatchedEvent;

public class GlobalCuratorWatcher implements CuratorWatcher {

	private final static Logger logger = LoggerFactory.getLogger(GlobalCuratorWatcher.class);

	private ZookeeperConfigurationCenter configuration;

	private ZookeeperHelper helper;

	/**
	 * Set once by the CLOSING event and never cleared, so a closed watcher stays inert.
	 */
	private AtomicBoolean closed = new AtomicBoolean(false);

	public GlobalCuratorWatcher(ZookeeperConfigurationCenter registry) {
		this.configuration = registry;
		this.helper = ZookeeperHelper.getInstance(configuration.getConnection());

		// The listener is added in the constructor, so each instance registers its own listener.
		registry.getConnection().getCuratorListenable().addListener(new CuratorListener() {
			@Override
			public void eventReceived(CuratorFramework client, CuratorEvent event) throws Exception {

				if (event.getType() == CuratorEventType.CLOSING) {

					closed.set(true);
				}

			}
		});

	}

	@Override
	public void process(WatchedEvent event) throws Exception {
		String path = event.getPath();
		try {

			switch (event.getType()) {
			case NodeChildrenChanged:
				refreshChildren(path);
				break;
			case NodeDeleted:
				try {
					// The center is told about the deletion before the children are re-read; if
					// either step throws, the event is only logged.
					configuration.nodeDeleted(path);

					refreshChildren(path);
				} catch (Exception e) {

					logger.warn("A node has been removed and it is unable to resubscribe." + path);
				}
				break;
			default:

				break;
			}
		} catch (Exception e) {
			logger.warn("注册中心事件监听处理异常", e);
		}
	}

	/**
	 * Public entry point; it always forces the update, so configuration.change runs whenever
	 * children could be read.
	 */
	public void refreshChildren(String path) throws Exception {

		if (closed.get()) {
			return;
		}

		refreshChildren(path, true);
	}

	private void refreshChildren(String path, boolean forceRefresh) {

		List<String> children = null;

		try {

			// The interest for the path, if any, supplies the sync() value for the read; with no
			// interest, null is passed.
			Interest interest = configuration.forLock(path);

			// Passing this watcher re-arms the one-shot ZooKeeper watch; the other call reads the
			// children without watching further.
			if (configuration.hasNotices(path)) {

				children = helper.getChildren(path, this, false, interest == null ? null : interest.sync());
			} else {
				children = helper.getChildren(path, false, interest == null ? null : interest.sync());
			}
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("获取子节点信息失败，失败路径为:" + path + ", msg=" + e.getMessage());
			}

			try {
				// A failed read is treated as a deleted node. If that also fails, nothing more is
				// done; otherwise children is still null and the method returns below.
				configuration.nodeDeleted(path);
			} catch (ConfigurationException ex) {

				return;
			}

		}

		if (children == null) {
			return;
		}

		children = URIUtils.toDecode(children);

		List<String> oldChildren = configuration.lastCache(path);

		// checkRefresh is consulted only when forceRefresh is false; it returns false only when
		// the old and new lists are both empty.
		if (!forceRefresh && !checkRefresh(children, oldChildren)) {
			return;
		}

		configuration.change(path, children);
	}

	private boolean checkRefresh(List<String> children, List<String> oldChildren) {

		int newSize = children.size();
		int oldSize = oldChildren.size();

		if (newSize == 0 && oldSize == 0)
			return false;

		if (children.size() == 0)
			return true;


		return true;
	}
}
