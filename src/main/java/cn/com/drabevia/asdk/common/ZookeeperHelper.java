/*
 * Wraps one Curator client with ZooKeeper node operations (create, delete, existence checks,
 * listing children with optional watchers) and keeps a connection flag so calls can fail fast with
 * IOException while the client is disconnected. Calls that change nodes take the write side, and
 * listing calls the read side, of an InterProcessReadWriteLock rooted at a caller-given lock path
 * and cached per helper; a null lock path skips locking. Most public operations run checkState
 * first, and listings sync the path before reading it. The static build method shares one client
 * per address, port and backup list through a ReferenceProxyManager kept in shareClients, whose
 * ZookeeperManager creates the client and lets only the first start call through.
 */
package cn.com.drabevia.asdk.common;

import cn.com.drabevia.asdk.common.proxy.ReferenceProxyManager;
import cn.com.drabevia.asdk.common.util.CollectionsUtils;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.api.BackgroundCallback;
import org.apache.curator.framework.api.CuratorWatcher;
import org.apache.curator.framework.recipes.locks.InterProcessReadWriteLock;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.retry.RetryNTimes;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;

/**
 * ZK客户端辅助类。支持阻塞等待的方式，也支持非阻塞的方式进行各种操作。支持和ZK的连接状态检测，可以在ZK连接断开时提前返回错误避免阻塞等待
 * 支持多连接，内部实现上每个连接串对应一个Curator{@link CuratorFramework}的实现，因此多个连接串对应多个Curator{@link CuratorFramework}。支持锁
 */
public class ZookeeperHelper {

    private static final Logger logger = LoggerFactory.getLogger(ZookeeperHelper.class);
    /**
     * The client every operation and lock uses; nothing in this class closes it.
     */
    private CuratorFramework  client;
    /**
     * Starts true, so operations are allowed until the listener reports SUSPENDED or LOST, and
     * again once the client is connected.
     */
    private AtomicBoolean connectionState = new AtomicBoolean(true);
    /**
     * Lock path to its read/write lock, created on first use by acquireLock and never removed, so
     * each helper reuses one lock object per path.
     */
    private Map<String, InterProcessReadWriteLock> lockTemp = new ConcurrentHashMap<String, InterProcessReadWriteLock>();
    /**
     * Keeps connectionState in step with Curator's connection events; it is only registered by the
     * constructor, so until then the flag is not updated.
     */
    private final ConnectionStateListener stateListener = new ConnectionStateListener() {
            public void stateChanged(CuratorFramework client, ConnectionState state) {
                switch (state) {
                    case SUSPENDED:
                    case LOST:
                        connectionState.set(false);
                        break;
                    case RECONNECTED:
                    case CONNECTED:
                        connectionState.set(true);
                        break;
                    default:
                        break;
                }
            }

    };

    /**
     * With stateCheck true the listener is added at once and nothing waits. Otherwise the
     * constructor waits up to 2000 ms; if the client connects in time no listener is added, so
     * connectionState stays true for this helper's life.
     */
    private ZookeeperHelper(CuratorFramework client, boolean stateCheck) {
        this.client = client;
        if (stateCheck) {
            client.getConnectionStateListenable().addListener(stateListener);
            return;
        }
        try {
            // A false result means the 2000 ms passed without a connection, so the flag starts
            // false and the listener must raise it later.
            if (!client.blockUntilConnected(2000, TimeUnit.MILLISECONDS)) {
                this.connectionState.set(false);
                client.getConnectionStateListenable().addListener(stateListener);
            }
        } catch (Exception e) {
            this.connectionState.set(false);
            client.getConnectionStateListenable().addListener(stateListener);
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Each call builds a new helper, so lock objects in lockTemp are not shared between helpers
     * made for the same client.
     */
    public static ZookeeperHelper getInstance(CuratorFramework client) {
        return new ZookeeperHelper(client, false);
    }

    public static ZookeeperHelper getInstance(CuratorFramework client, boolean stateCheck) {
        return new ZookeeperHelper(client, stateCheck);
    }

    /**
     * Fails at once if the listener has reported a disconnect and the client is not connected
     * again. Otherwise it blocks up to 5000 ms for a connection before creating the node.
     */
    public void createNode(String path, boolean ephemeral, String lock) throws IOException {
        checkState();
        try {
            boolean connected = client.blockUntilConnected(5000, TimeUnit.MILLISECONDS);
            if (!connected) {
                throw new IOException("ZK连接已经断开，后台正在重连，当前操作失败!");
            }
        } catch (InterruptedException e1) {
            throw new IOException(e1);
        }
        // The lock is taken inside the chosen create method, after the connection wait has passed.
        if (ephemeral) {
            createEphemeral(path, lock);
        } else {
            createPersistent(path, lock);
        }
    }

    private void checkState() throws IOException {
        // The client may be connected again before this helper's own listener has heard of it.
        if (!this.connectionState.get() && !client.getZookeeperClient().isConnected()) {
            throw new IOException("ZK连接已经断开，后台正在重连，当前操作失败!");
        }
    }

    /**
     * Creates path and any missing ancestors under the exclusive lock, so /a/b/c succeeds even
     * when only /a exists.
     */
    private void createPersistent(String path, String lock) throws IOException {
        boolean lck = acquireLock(lock, true);
        try {
            client.create().creatingParentsIfNeeded().forPath(path);
        } catch (KeeperException.NodeExistsException ignored) {
            return;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            if (lck) {
                releaseLock(lock, true);
            }
        }
    }

    private void createEphemeral(String path, String lock) throws IOException {
        boolean lck = acquireLock(lock, true);
        try {
            client.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(path);
        } catch (KeeperException.NodeExistsException ignored) {
            // A node that an expired session of this client left (the server restarted, so it has
            // not expired that session yet) would go with it: the current session takes it over.
            try {
                Stat stat = client.checkExists().forPath(path);
                // When the owner is the current session the node is already ours and is left
                // alone; otherwise it is deleted and created again as ephemeral for this session,
                // without creatingParentsIfNeeded since its parent already exists.
                if (stat != null && stat.getEphemeralOwner() != client.getZookeeperClient().getZooKeeper().getSessionId()) {
                    client.delete().forPath(path);
                    client.create().withMode(CreateMode.EPHEMERAL).forPath(path);
                }
            } catch (Exception e) {
                throw new IOException(e.getMessage(), e);
            }
            return;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            if (lck) {
                releaseLock(lock, true);
            }
        }
    }

    /**
     * The delete is queued in the background with no callback, so this returns and releases the
     * lock before the server has removed the node; failures surface as IllegalStateException
     * rather than IOException.
     */
    public void deleteNode(String path, String lock) throws IOException {
        checkState();
        boolean lck = acquireLock(lock, true);
        try {
            client.delete().inBackground().forPath(path);
        } catch (KeeperException.NoNodeException ignored) {
            return;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        } finally {
            if (lck) {
                releaseLock(lock, true);
            }
        }
    }

    //异步删除节点
    public void deleteNodeAsync(String path, BackgroundCallback callback) throws IOException
    {
        checkState();
        try {
            // guaranteed makes Curator keep retrying the delete if the connection fails, and
            // deletingChildrenIfNeeded removes the whole subtree; the outcome arrives at callback.
            client.delete().guaranteed().deletingChildrenIfNeeded().inBackground(callback).forPath(path);
        } catch (KeeperException.NoNodeException e) {
            return;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    //同步删除节点
    public void deleteNodeSync(String path) throws IOException
    {
        checkState();
        try {
            // Same guaranteed, recursive delete, but the call waits for the server, so the subtree
            // is gone when it returns normally.
            client.delete().guaranteed().deletingChildrenIfNeeded().forPath(path);
        } catch (KeeperException.NoNodeException e) {
            return;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * True only when checkExists returns a Stat; client errors become IOException.
     */
    public boolean checkIfExist(String path) throws IOException {
        checkState();
        Stat stat = null;
        try {
            try {
                stat = this.client.checkExists().forPath(path);
            } catch (Exception e) {
                throw new IOException(e);
            }
        } catch (Throwable e) {
            throw e;
        }
        return stat != null;
    }

    /**
     * Reads only the listener flag, without asking the client, unlike checkState.
     */
    public boolean isAlive() {
        return this.connectionState.get();
    }

    /**
     * A blank key returns an empty list without any server call. Under the read lock, a missing
     * node is created when allowed and an empty list returned, since a new node has no children;
     * otherwise the IOException is thrown and then wrapped again by the outer catch.
     */
    public List<String> getChildren(String key, boolean createIfNotExist, String lock) throws IOException {
        if (StringUtils.isBlank(key)) {
            return CollectionsUtils.<String>createEmptyArrayList();
        }
        checkState();
        try {
            boolean lck = acquireLock(lock, false);
            try {
                // Sync runs before the existence check so the check and listing follow recent
                // writes made through other servers.
                sync(key);
                if (!checkIfExist(key)) {
                    if ((createIfNotExist) && (checkIfParentExist(key))) {
                        this.client.create().creatingParentsIfNeeded().forPath(key);
                        return CollectionsUtils.<String>createEmptyArrayList();
                    }
                    throw new IOException("Path not exist:" + key);
                }
                return (List)client.getChildren().forPath(key);
            } finally {
                if (lck) {
                    releaseLock(lock, false);
                }
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
    }


    /**
     * The top node of path's tree (/agree for /agree/services/M0001/1.0.0/configs) must exist; the
     * nodes between it and path are created with path.
     */
    private boolean checkIfParentExist(String path)
            throws IOException
    {
        // For /agree/services/x, i is 6 and /agree is checked; for /agree, i is -1 and / is
        // checked. A path without a leading slash returns false before any server call.
        int i = path.indexOf('/', 1);
        return path.startsWith("/") && checkIfExist(i < 0 ? "/" : path.substring(0, i));
    }

    /**
     * Like the other getChildren, but the listing registers watcher, which ZooKeeper fires once on
     * the next change to this node's children; after creating the node it still lists it so the
     * watch is set.
     */
    public List<String> getChildren(String path, CuratorWatcher watcher, boolean createIfNotExist, String lock)
            throws IOException
    {
        if (StringUtils.isBlank(path)) {
            return CollectionsUtils.<String>createEmptyArrayList();
        }
        checkState();
        boolean lck = acquireLock(lock, false);
        try {
            sync(path);

            if (!checkIfExist(path)) {
                if ((!createIfNotExist) || (!checkIfParentExist(path))) {
                    throw new IOException("Path not exist:" + path);
                }
                this.client.create().creatingParentsIfNeeded().forPath(path);
            }

            return (List)this.client.getChildren().usingWatcher(watcher).forPath(path);
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            if (lck) {
                releaseLock(lock, false);
            }
        }
    }

    /**
     * Requests a ZooKeeper sync of path ahead of the reads that follow it.
     */
    private void sync(String path) throws Exception {
        client.sync().forPath(path);
    }

    /**
     * Shorthand that always creates a missing node.
     */
    public List<String> watch(String path, CuratorWatcher watcher, boolean ephemeral, String lock) throws IOException {
        return watch(path, watcher, true, ephemeral, lock);
    }

    /**
     * Unlike getChildren, a blank path yields null. The existence check and any creation run
     * before the read lock is taken; createNode takes the exclusive side of the same lock on its
     * own.
     */
    public List<String> watch(String path, CuratorWatcher watcher, boolean createIfNotExist, boolean ephemeral, String lock) throws IOException {
        if (StringUtils.isBlank(path)) {
            return null;
        }
        checkState();
        if (!checkIfExist(path)) {
            if ((!createIfNotExist) || (!checkIfParentExist(path))) {
                throw new IOException("Path is not exist:" + path);
            }
            createNode(path, ephemeral, lock);
        }
        boolean lck = acquireLock(lock, false);
        try {
            sync(path);
            List<String> childs = (List)client.getChildren()
                    .usingWatcher(watcher).forPath(path);

            return childs;
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            if (lck) {
                releaseLock(lock, false);
            }
        }
    }

    /**
     * Creates path itself together with its missing ancestors; returns silently when the top node
     * is absent or the path lacks a leading slash, and an existing node is not an error.
     */
    public void createParents(String path)
            throws IOException
    {
        checkState();

        if (!checkIfParentExist(path)) {
            return;
        }
        try {
            this.client.create().creatingParentsIfNeeded().forPath(path);
        } catch (KeeperException.NodeExistsException e) {
            return;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public static CuratorFramework build(String address, int port, String... back)
    {
        // For address zk1, port 2181 and back {"zk2:2181"} the key is zk1_2181_[zk2:2181]; a null
        // or empty back gives zk1_2181_none.
        String key = toZkKey(address, port, back);
        ReferenceProxyManager<CuratorFramework> manager = (ReferenceProxyManager)shareClients.get(key);
        if (manager == null) {
            ReferenceProxyManager<CuratorFramework> nManager = new ZookeeperManager();
            // If two threads miss at once, each builds a manager but putIfAbsent keeps only the
            // first, and both use that one.
            ReferenceProxyManager<CuratorFramework> old = (ReferenceProxyManager)shareClients.putIfAbsent(key, nManager);
            manager = old == null ? nManager : old;
        }
        try
        {
            // The array order address, port, back is what ZookeeperManager.instantiate reads.
            return manager.getProxy(new Object[] { address, Integer.valueOf(port), back });
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    private static String toZkKey(String address, int port, String[] back) {
        return address + "_" + port + "_" + (back != null ? back.length == 0 ? "none" : Arrays.toString(back) : "none");
    }

    /**
     * Manages the shared client for one key: hands the close method to its superclass, builds the
     * client on demand and lets start through once.
     */
    private static class ZookeeperManager extends ReferenceProxyManager<CuratorFramework>
    {
        private static final Method release;
        private AtomicBoolean started = new AtomicBoolean(false);

        static
        {
            try
            {
                // Without a close method the class cannot initialise and every build call fails.
                release = CuratorFramework.class.getMethod("close", new Class[0]);
            } catch (Exception e) {
                throw new RuntimeException("Can't get \"close\" method");
            }
        }

        public ZookeeperManager() {
            super(release);
        }

        /**
         * For zk1, 2181 and back {"zk2:2181", " "} the connect string is zk1:2181,zk2:2181; blank
         * entries are skipped and the others appended as given, so they must carry their own port.
         */
        protected CuratorFramework instantiate(Object[] parmeters)
        {
            String address = (String)parmeters[0];
            Integer port = (Integer)parmeters[1];
            String[] back = (String[])parmeters[2];
            String connectString = address + ":" + port;
            if ((back != null) && (back.length > 0)) {
                for (String backAddress : back) {
                    if (StringUtils.isNotBlank(backAddress)) {
                        connectString = connectString + "," + backAddress;
                    }
                }
            }
            // Sessions expire after 20000 ms, connecting waits 5000 ms, and failed operations
            // retry 3 times 2000 ms apart; ACLs and auth come from EnvironmentACLProvider. The
            // client is built but not started here.
            CuratorFrameworkFactory.Builder builder = 
                    CuratorFrameworkFactory.builder().sessionTimeoutMs(20000).connectString(connectString).retryPolicy(new RetryNTimes(3, 2000)).connectionTimeoutMs(5000).aclProvider(EnvironmentACLProvider.getInstance()).authorization(EnvironmentACLProvider.getInstance().authInfos());
            
            return builder.build();
        }

        protected Object doInvoke(CuratorFramework target, Method method, Object[] args)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException
        {
            if ("start".equals(method.getName()))
            {
                // Only the first start since the last destroy reaches the client; later ones
                // return null, which callers of the void start cannot see.
                if (this.started.compareAndSet(false, true)) {
                    return super.doInvoke(target, method, args);
                }
                return null;
            }

            return super.doInvoke(target, method, args);
        }

        protected void destroy(CuratorFramework obj)
        {
            // Resetting the flag lets the next start call pass through again.
            started.set(false);
            super.destroy(obj);
        }
    }

    /**
     * One manager per connection key; entries are never removed here.
     */
    private static final ConcurrentMap<String, ReferenceProxyManager<CuratorFramework>> shareClients = new ConcurrentHashMap(2);
    /**
     * How long acquireLock waits for a lock, in ms.
     */
    private static final long LOCK_TIME = 15000L;

    /**
     * Returns true only when the lock was obtained, and callers release only then. A null lock, a
     * timeout after 15000 ms or an exception all give false, and the operation then runs without
     * the lock.
     */
    private boolean acquireLock(String lock, boolean exclusive) throws IOException {
        if (lock == null) {
            return false;
        }
        InterProcessReadWriteLock readWrite = this.lockTemp.get(lock);
        if (readWrite == null) {
            // Rechecking under the monitor keeps two threads from creating separate lock objects
            // for the same path.
            synchronized (lockTemp) {
                readWrite = this.lockTemp.get(lock);
                if (readWrite == null) {
                    readWrite = new InterProcessReadWriteLock(this.client, lock);
                    this.lockTemp.put(lock, readWrite);
                }
            }
        }
        try {
            // Creates and deletes pass exclusive true for the write lock; listings pass false for
            // the read lock, which can be shared.
            boolean success = (exclusive ? readWrite.writeLock() : readWrite.readLock()).acquire(LOCK_TIME, TimeUnit.MILLISECONDS);
            if (!success) {
                logger.warn(String.format("Lock context for \"%s\":%s", new Object[] { lock, getLockContext(lock, this.client) }));
            }
            return success;
        } catch (Exception e) {
            logger.warn(String.format("Tried to lock[%s] caused an exception[%s]. operation will try without lock!!!", new Object[] { lock, e.getMessage() }));
            logger.warn(String.format("Lock context for \"%s\":%s", new Object[] { lock, getLockContext(lock, this.client) }));
        }return false;
    }

    /**
     * Builds a log string of the lock node's children as data:node pairs, for example {d1:n1,
     * d2:n2}; any error text is appended instead, and the finally block always closes the brace.
     */
    private static String getLockContext(String lock, CuratorFramework client)
    {
        StringBuilder builder = new StringBuilder(1024);
        try {
            builder.append("{");
            List<String> childs = (List)client.getChildren().forPath(lock);
            if (!childs.isEmpty()) {
            	for(String node : childs)
            	{
            	    String path = lock + "/" + node;
                    // The node data is decoded with the platform default charset.
                    String data = new String(client.getData().forPath(path));
                    // After the opening brace the length is 1, so the separator goes only before
                    // the second and later entries.
                    if (builder.length() > 1) {
                        builder.append(", ");
                    }
                    builder.append(data).append(":").append(node);
            	}
            }
        } catch (Exception e) {
            builder.append(e.getMessage());
        }finally {
        builder.append("}");
        }
        return builder.toString();
    }

    /**
     * The exclusive flag must match the one used to acquire, since read and write sides are
     * released separately; failures are logged and swallowed so a finally block never throws from
     * here.
     */
    private void releaseLock(String lock, boolean exclusive) throws IOException {
        if (lock == null) {
            return;
        }
        InterProcessReadWriteLock readWrite = this.lockTemp.get(lock);
        if (readWrite == null) {
            return;
        }
        try {
            (exclusive ? readWrite.writeLock() : readWrite.readLock()).release();
        } catch (Exception e) {
            logger.warn("Tried to release lock caused an exception !!!");
        }
    }
}
