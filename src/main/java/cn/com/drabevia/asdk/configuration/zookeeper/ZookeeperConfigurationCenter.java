/*
 * Connects to ZooKeeper through a Curator client and serves the configuration center's path
 * operations over it: existence checks, child listing, node creation and deletion, and child and
 * state watches. createConfigurationClient must run before startClient, because it builds the
 * client and attaches the connection-state listener that switches useCache. startClient waits for
 * the connection, falls back to the local cache if it fails, and then creates the helper and the
 * global watcher and starts the data manager. Interests passed to watch are kept by path so that
 * getChildren and nodeDeleted can reuse them. State watchers are kept one per path, and later
 * listeners for that path are merged into the existing watcher.
 */
package cn.com.drabevia.asdk.configuration.zookeeper;

import cn.com.drabevia.asdk.common.NodeTree;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.ZookeeperHelper;
import cn.com.drabevia.asdk.common.exception.ConfigurationException;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.configuration.BeanCreators;
import cn.com.drabevia.asdk.configuration.CommonConfigurationCenter;
import cn.com.drabevia.asdk.configuration.IOperationCallback;
import cn.com.drabevia.asdk.configuration.LockableInterest;
import cn.com.drabevia.asdk.configuration.PathBaseDataManager;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.configuration.BeanCreator;
import cn.com.drabevia.asdk.core.configuration.ChildListener;
import cn.com.drabevia.asdk.core.configuration.Interest;
import cn.com.drabevia.asdk.core.configuration.NotifyBean;
import cn.com.drabevia.asdk.core.configuration.StructureStateListener;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.BackgroundCallback;
import org.apache.curator.framework.api.CuratorEvent;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.zookeeper.KeeperException;

public class ZookeeperConfigurationCenter extends CommonConfigurationCenter<CuratorFramework> {

	private static final Logger logger = LoggerFactory.getLogger(ZookeeperConfigurationCenter.class);

	private ZookeeperHelper helper;

	private GlobalCuratorWatcher watcher;

	/**
	 * Interests registered by watch, keyed by interest path; putIfAbsent keeps the first interest
	 * seen for a path, and forLock and nodeDeleted look them up here.
	 */
	private ConcurrentMap<String, Interest> interests = new ConcurrentHashMap<String, Interest>();

	/**
	 * One StateCuratorWatcher per watched path; doWatch merges extra listeners into the existing
	 * entry, and entries leave when their path goes inactive or on reset.
	 */
	private ConcurrentMap<String, StateCuratorWatcher> stateWatchers = new ConcurrentHashMap<>(10);

	/** 数据管理器 **/
	private final PathBaseDataManager manager;

	// client端连接zk的state监听器
	private final ConnectionStateListener stateListener = new ConnectionStateListener() {

		@Override
		public void stateChanged(CuratorFramework client, ConnectionState state) {
			// SUSPENDED and LOST return early, so the cache stays in use and cacheProperties is
			// kept; only CONNECTED and RECONNECTED fall through to the clearing below.
			switch (state) {
			case RECONNECTED:
				// A failed recover is only logged, so execution still reaches the cache-clearing
				// steps after the switch.
				try {
					useCache.set(false);
					recover();
				} catch (Exception e) {
					if (logger.isErrorEnabled()) {
						logger.error("重新恢复数据异常，请重载该系统应用!", e);
					}
				}
				break;
			case CONNECTED:
				break;
			case SUSPENDED:
			case LOST:
				useCache.set(true);
				return;
			default:
				return;
			}
			// 连接建立或恢复后不再使用本地缓存
			useCache.set(false);
			// 清空cacheProperties对象中的数据
			cacheProperties.clear();
		};
	};

	public ZookeeperConfigurationCenter(URI uri) {
		super(uri);
		this.manager = new PathBaseDataManager(uri, this);
	}

	@Override
	protected void destroyInternal() throws LifecycleException {
		// The Curator client is closed before the base class finishes its own teardown.
		client.close();

		logger.info("已断开与配置中心的连接，注销成功");

		super.destroyInternal();
	}

	// 超时等待时间
	private int DEFAULT_WAIT_TIME = 10;

	@Override
	protected void startClient(URI uri) {
		String address = uri.getConfigurationAddress();
		String port = uri.getConfigurationPort();
		String connectString = address + ":" + port;
		// Relies on createConfigurationClient having already assigned client.
		client.start(); // ZooKeeperClient

		// blockUntilConnected waits at most DEFAULT_WAIT_TIME (10) seconds; any exception,
		// including one from obtaining the helper, counts as a failed connection.
		boolean connection = false;
		try {
			// 阻塞方式试探连接Zookeeper
			connection = client.blockUntilConnected(DEFAULT_WAIT_TIME, TimeUnit.SECONDS);
			// 启动ZkHeper
			helper = ZookeeperHelper.getInstance(client);
		} catch (Exception e) {
			connection = false;
		}

		// On failure, useCache makes reads fall back to the local cache image, but the method
		// still goes on to create the watcher and start the manager.
		if (!connection) { // 连接Zookeeper失败
			if (logger.isErrorEnabled()) {
				logger.error(String.format("配置中心连接失败，配置中心IP: [%s], 请检查IP地址是否正确!", connectString));
				logger.error("开始尝试载入本地缓存镜像文件!");
			}
			// 设置useCache为true
			useCache.set(true);
		}

		if (connection && logger.isInfoEnabled()) {
			String infoMsg = "配置中心连接成功，连接配置中心IP:" + connectString;
			logger.info(infoMsg);
		} else if (logger.isInfoEnabled()) {
			// client连接zk失败，尝试走本地缓存文件cache
			logger.info("配置中心尝试载入本地缓存...");
			System.out.println("配置中心尝试载入本地缓存...");
		}

		// This single watcher is handed to every watch call, so all interest child watches share
		// it.
		watcher = new GlobalCuratorWatcher(this);

		try {
			// 开启数据管理器
			manager.start();
		} catch (LifecycleException e) {
			logger.warn(e);
		}
	}

	@Override
	public boolean checkPath(String path) throws ConfigurationException {
		try {
			return helper.checkIfExist(path);
		} catch (IOException e) {
			throw new ConfigurationException(e);
		}
	}

	@Override
	public List<String> getChildren(String key) throws ConfigurationException {
		try {
			Interest interest = forLock(key);
			// Passes the lock of an interest previously registered through watch, or null if the
			// path was never watched.
			return helper.getChildren(key, true, interest == null ? null : interest.sync());
		} catch (IOException e) {
			throw new ConfigurationException(e);
		}
	}

	@Override
	public boolean isAvailable() {
		return helper.isAlive();
	}

	// 去订阅Zookeeper上某一个路径信息。
	@Override
	protected List<String> doSubscribe(String path, ChildListener listener, long maxWaitTime)
			throws ConfigurationException {

		try {
			// A missing path is first created as a persistent node, so the child read below has a
			// node to attach the SingleCuratorWatcher to.
			if (!checkPath(path)) {
				// 如果路径不存在，主动创建节点
				helper.createNode(path, false, null);
			}
			// 第二个参数使用了SingleCuratorWatcher
			List<String> children = helper.getChildren(path, new SingleCuratorWatcher(this, listener), true, null);
			return children;
		} catch (IOException e) {
			throw new ConfigurationException(e);
		}
	}

	@Override
	protected void reset() {
		// Each state watcher is stopped before the map is cleared, so no watcher stays active
		// after the map stops tracking it.
		super.reset();
		// 清空当前侦听地址信息
		for (StateCuratorWatcher watcher : stateWatchers.values()) {
			watcher.stop();
		}
		stateWatchers.clear();
	}

	@Override
	protected void doUnsubscribe(String path, ChildListener listener) throws ConfigurationException {
	}

	/**
	 * Gathers the URIs of the NotifyBean stored under this path in every map of lastCache;
	 * duplicates across maps are kept, and the list is empty when no map has the path.
	 */
	protected List<String> lastCache(String path) {
		List<String> caches = new ArrayList<String>(); // 存储待恢复的缓存路径信息
		for (Map<String, NotifyBean> all : lastCache.values()) {
			if (all.containsKey(path)) {
				caches.addAll(all.get(path).getUris());
			}
		}
		return caches;
	}

	public void change(String path, List<String> children) {

		// The creator is chosen by the path's protocol; a null bean is logged and dropped,
		// otherwise its origin is set to the path before all listeners of this center's URI are
		// notified.
		BeanCreator creator = BeanCreators.valueOf(protocol(path), path);

		NotifyBean bean = creator.build(path, children);
		if (bean == null) {
			logger.warn(String.format("无法处理的变更事件。[路径：\"%s\"，通知内容：\"%s\"]", path, children));
			return;
		}
		bean.setOrigin(path);

		notifyAll(getURI(), Collections.singletonList(bean));
	}

	@Override
	protected boolean hasNotices(String path) {
		return super.hasNotices(path);
	}

	@Override
	public boolean hasChildListener(ChildListener listener) {
		return super.hasChildListener(listener);
	}

	@Override
	protected void createNode(String node, boolean ephemeral) throws ConfigurationException {
		try {
			helper.createNode(node, ephemeral, null); // 创建节点
		} catch (IOException e) {
			throw new ConfigurationException(e);
		}
	}

	@Override
	protected void deleteNode(String path, boolean background) throws ConfigurationException {
		try {
			// A background delete passes a null callback, so its outcome is not reported; the
			// other branch blocks until the delete returns.
			if (background) {
				helper.deleteNode(path, null); // 删除节点
			} else {
				helper.deleteNodeSync(path); // 同步删除节点
			}
		} catch (IOException e) {
			throw new ConfigurationException(e);
		}
	}

	/**
	 * @throws IOException
	 * @Desc <p>
	 *       异步删除节点，需注意请求发送到服务器并不代表服务器当即执行删除动作，存在失败的可能
	 *       </p>
	 */
	@Override
	protected void deleteNodeAsync(String node, final IOperationCallback callBack) throws IOException {

		helper.deleteNodeAsync(node, new BackgroundCallback() {

			@Override
			public void processResult(CuratorFramework client, CuratorEvent event) throws Exception {
				// Any result code other than OK reports false; both branches pass null as the
				// second argument.
				if (event.getResultCode() == KeeperException.Code.OK.intValue()) {
					// 异步请求处理成功，但不代表已删除成功
					callBack.onResult(true, null);
				} else {
					callBack.onResult(false, null);
				}
			}
		});
	}

	@Override
	protected void doWatch(URI uri, final LockableInterest path, final StructureStateListener listener) {
		// A null interest or listener is ignored without registering anything.
		if (path == null || listener == null) {
			return;
		}
		// 创建StateCuratorWatcher对象：主要包含了zk客户端对象和structureStateListener对象
		final StateCuratorWatcher watcher = new StateCuratorWatcher(helper, listener);
		// putIfAbsent decides the case: if a watcher already exists for the path, the listener
		// joins it and the new watcher is dropped without registering a second ZooKeeper watch.
		final StateCuratorWatcher old = stateWatchers.putIfAbsent(path.getInterest(), watcher);
		if (old != null) {
			// 代表已存在待合并
			old.addListener(listener);
			return;
		}
		// Only the first watcher for a path gets this listener, which removes the map entry and
		// stops the watcher when the path becomes inactive, so a later doWatch can register
		// afresh.
		watcher.addListener(new StructureStateListener() { // 节点失效时移除该路径的侦听

			@Override
			public void stateChanged(State state) {
				if (state == State.inactive) {
					stateWatchers.remove(path.getInterest());
					watcher.stop();
				}
			}
		});
		//第二个参数：StateCuratorWatcher
		watchNow(path.getInterest(), watcher);
	}

	/**
	 * activated is sent only after registration succeeds; any exception sends inactive instead,
	 * which fires the removal listener added in doWatch and returns false.
	 */
	private boolean watchNow(String path, StateCuratorWatcher watcher) {
		try {
			// 注册对该路径状态的侦听
			helper.watch(path, watcher, false, false, null); 
			watcher.notify(StructureStateListener.State.activated);
		} catch (Exception e) {
			watcher.notify(StructureStateListener.State.inactive);
			return false;
		}
		return true;
	}

	// 侦听某个路径下服务列表的变化
	@Override
	protected List<String> watch(Interest path) throws ConfigurationException {
		// The interest is cached before the read, so even if getChildren fails, nodeDeleted can
		// find it and retry; the read uses the interest's force flag and lock.
		try {
			// 进行缓存
			interests.putIfAbsent(path.getInterest(), path);
			// client端与zk server侦听某个path
			// 通过GlobalCuratorWatcher的watcher
			List<String> rets = helper.getChildren(path.getInterest(),
												   watcher,
												   path.isForce(), 
												   path.sync());
			if (logger.isInfoEnabled()) {
				logger.info(String.format("Pulling data from zk server.[interests=%s, force=%s, lock=%s]", 
										  path.getInterest(),
										  path.isForce(), 
										  path.sync()));
			}
			return rets;
		} catch (Exception e) {
			throw new ConfigurationException(e);
		}
	}

	@Override
	protected String createConsumerRegistryPath(String systemCode) {
		return NodeTree.toConsumerRegistryPath(systemCode);
	}

	@Override
	protected String createProviderRegistryPath(String systemCode) {
		return NodeTree.toProviderRegistryPath(systemCode);
	}

	@Override
	protected void createConfigurationClient(URI uri) throws ConfigurationException {
		String address = uri.getConfigurationAddress();
		String port = uri.getConfigurationPort();
		// This combined string is only logged; the client is built from the address, the parsed
		// port and the backup address separately, and a non-numeric port makes parseInt throw.
		String connectString = address + ":" + port;

		// 备用配置中心地址
		String backAddress = uri.getConfigurationBackAddress();
		if (StringUtils.isNotBlank(backAddress)) {
			connectString += "," + backAddress;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("连接配置中心地址为:" + connectString);
		}

		// The state listener is attached right after the client is built, before startClient calls
		// start.
		client = ZookeeperHelper.build(address, Integer.parseInt(port), backAddress);

		// 添加连接状态监听器
		client.getConnectionStateListenable().addListener(stateListener);
	}

	@Override
	protected String protocol(String path) {
		return super.protocol(path);
	}

	@Override
	protected void _doUnregister(URI uri) {
	}

	/**
	 * Returns null for paths never passed to watch.
	 */
	public Interest forLock(String path) {
		return interests.get(path);
	}

	/**
	 * Paths with no recorded interest are ignored; otherwise the child watch is re-established,
	 * and if that fails the interest is re-subscribed through the base class before the error is
	 * rethrown.
	 */
	public void nodeDeleted(String path) throws ConfigurationException {
		Interest interest = interests.get(path);
		if (interest != null) {
			try {
				watch(interest);
			} catch (ConfigurationException e) {
				super.doSubscribe(getURI(), (LockableInterest) interest);
				throw e;
			}
		}
	}

	@Override
	public IDataManager dataManager() {
		return manager;
	}
}
