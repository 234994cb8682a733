/*
 * Connects a Curator ZooKeeper client when the registry starts and shares it with the discovery
 * object made for each registered URI. startInternal builds and starts the client and waits up to
 * DEFAULT_WAIT_TIME seconds for a connection. The parent start runs only after that wait succeeds.
 * doRegister passes the same client to a new ZookeeperDiscovery, so registration depends on start
 * having set the client. destroyInternal runs the parent teardown before closing the client.
 */
package cn.com.drabevia.asdk.registry.zookeeper;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.ZookeeperHelper;
import cn.com.drabevia.asdk.common.exception.RegistryException;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;
import cn.com.drabevia.asdk.core.registry.health.HealthIndicator;
import cn.com.drabevia.asdk.registry.AbstractDiscovery;
import cn.com.drabevia.asdk.registry.AbstractRegistry;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;

public class ZookeeperRegistry extends AbstractRegistry {
    /**
     * Timeout in seconds passed to blockUntilConnected in startClient.
     */
    private int DEFAULT_WAIT_TIME = 10;
    private static final Logger logger = LoggerFactory.getLogger(ZookeeperRegistry.class);

    /**
     * Null until startClient runs; every discovery created by doRegister holds this same instance.
     */
    private CuratorFramework client;

    public ZookeeperRegistry(URI uri) {
        super(uri);
    }

    @Override
    protected void startInternal() throws LifecycleException {
        try {
            // Any failure, including a bad port number or a connection timeout, is wrapped in
            // LifecycleException, and super.startInternal is then skipped.
            startClient(uri());
        } catch (Exception e) {
            throw new LifecycleException(e);
        }
        super.startInternal();
    }

    private void startClient(URI uri) throws Exception {
        String address = uri.getRegistryAddress();
        String port = uri.getRegistryPort();
        // Used only in log messages; the client itself is built from the address, the parsed port
        // and the backup address.
        String connectString = address +":"+ port;
        // Integer.parseInt throws NumberFormatException for a non-numeric port, and startInternal
        // wraps it.
        client = ZookeeperHelper.build(address, Integer.parseInt(port), uri.getRegistryBackAddress());
        client.start();
        boolean connection = false;
        Exception exception = null;
        try {
            // Returns false if the wait runs out; an interruption or other error is kept so it can
            // be rethrown below.
            connection = client.blockUntilConnected(DEFAULT_WAIT_TIME, TimeUnit.SECONDS);
        } catch (Exception e) {
            connection = false;
            exception = e;
        }
        if (!connection) {
            if (logger.isErrorEnabled()) {
                logger.error(String.format("注册中心连接失败，注册中心IP: [%s], 请检查IP地址是否正确!", connectString));
            }
            // The captured exception is rethrown when there is one; a plain timeout becomes an
            // IOException instead.
            throw exception == null ? new IOException("指定时间内连接服务器失败") : exception;
        }
        if (connection && logger.isInfoEnabled()) {
            String infoMsg = "注册中心连接成功，连接注册中心IP:" + connectString;
            logger.info(infoMsg);
        }
    }

    @Override
    protected void destroyInternal() throws LifecycleException {
        super.destroyInternal();
        // The null check covers a registry whose start failed before the client was assigned.
        if (client != null) {
            client.close();
        }
    }

    @Override
    protected void doUnregister(URI uri) throws RegistryException {

    }

    @Override
    protected AbstractDiscovery doRegister(URI uri, HealthIndicator healthIndicator) throws RegistryException {
        // The discovery is started at once, and a LifecycleException from it is turned into the
        // RegistryException this method declares.
        ZookeeperDiscovery discovery = new ZookeeperDiscovery(client, uri);
        try {
            discovery.start();
        } catch (LifecycleException e) {
            throw new RegistryException(e);
        }
        return discovery;
    }
}
