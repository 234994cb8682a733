/*
 * Owns the live load-balancer client for one URI and replaces it when configuration changes.
 * rebuild reads the balancer type and warns, keeping the current client, if the type is missing or
 * unknown. Otherwise, under the write lock, it builds and starts a new ribbon client. Only after a
 * successful start is the new client swapped in and the old one destroyed. A cached vote chain is
 * then dropped so that voteChain rebuilds it lazily on the new client. get reads the client under
 * the read lock, and destroyInternal destroys whichever client is current.
 */
package cn.com.drabevia.asdk.remoting.protocol.invoker.loadbalancer;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.lifecycle.DefaultLifecycle;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;
import cn.com.drabevia.asdk.common.support.ParameterCompose;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.core.registry.DiscoveryClient;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.remoting.loadbalance.BalancerType;
import cn.com.drabevia.asdk.core.remoting.loadbalance.IServerTransfer;
import cn.com.drabevia.asdk.core.remoting.loadbalance.InstancesFilter;
import cn.com.drabevia.asdk.core.remoting.loadbalance.LoadBalanceClient;
import cn.com.drabevia.asdk.core.remoting.loadbalance.LoadBalancerClientRebuilder;
import cn.com.drabevia.asdk.core.remoting.loadbalance.ServerInstance;
import cn.com.drabevia.asdk.remoting.loadbalance.vote.VoteChain;
import cn.com.drabevia.asdk.remoting.loadbalance.vote.VoteChainFactory;
import cn.com.drabevia.asdk.remoting.protocol.invoker.loadbalancer.ribbon.DefaultRibbonLoadBalancerClient;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 默认的负载均衡客户端构造器
 **/
public class DefaultLoadBalanceReBuilder<T extends ServerInstance> extends DefaultLifecycle implements LoadBalancerClientRebuilder<ServerInstance> {
    private static final Logger logger = LoggerFactory.getLogger(DefaultLoadBalanceReBuilder.class);
    private ReentrantReadWriteLock _lock_ = new ReentrantReadWriteLock();
    /**
     * Null until the first successful rebuild, so get can return null before then.
     */
    private LoadBalanceClient<Result, ? extends ServerInstance> balancer;
    private final DiscoveryClient discovery;
    private InstancesFilter<ServerInstance> filter;
    private final URI uri;
    private IServerTransfer transfer;

    /**
     * Chain built from the current balancer; it is set to null on each client swap and recreated
     * on the next voteChain call.
     */
    private volatile VoteChain voteChain;

    public DefaultLoadBalanceReBuilder(final URI uri,
                                       DiscoveryClient discovery,
                                       IServerTransfer transfer,
                                       InstancesFilter<ServerInstance> filter) {
        this.discovery = discovery;
        this.uri = uri;
        this.transfer = transfer;
        this.filter = filter;
    }

    @Override
    public void rebuild(ParameterCompose parameters) {
        String type = parameters.get(Constants.LOADBALANCE_BALANCE_TYPE_KEY, null);
        if (StringUtils.isEmpty(type)) {
            if (logger.isWarnEnabled()) {
                logger.warn(String.format("loadBalance type %s miss.", Constants.LOADBALANCE_BALANCE_TYPE_KEY.name()));
            }
            return;
        }
        BalancerType balancerType = BalancerType.valuesOf(type);
        if (balancerType == null) {
            if (logger.isWarnEnabled()) {
                logger.warn(String.format("loadBalance type [%s] is not supported.", type));
            }
            return;
        }
        _lock_.writeLock().lock();
        try {
            rebuild(balancerType, parameters);
        } finally {
            _lock_.writeLock().unlock();
        }
    }

    private void rebuild(BalancerType balancerType, ParameterCompose parameters) {
        LoadBalanceClient<Result, ? extends ServerInstance> nClient = null;
        switch (balancerType) {
            //ribbon 这里以后扩展 其他到时候body过来
            case RIBBON:
                nClient = new DefaultRibbonLoadBalancerClient(uri, transfer, filter, discovery, parameters);
                try {
                    // Starting before the swap means a client that fails to start never replaces
                    // the working one, and the old client keeps serving.
                    nClient.start();
                } catch (LifecycleException e) {
                    logger.error("rebuild Loadbalancer caused an exception", e);
                    nClient = null;
                }
                //替换
                if (nClient != null) {
                    LoadBalanceClient<Result, ? extends ServerInstance> old = balancer;
                    // The new client is published before the old one is destroyed, all under the
                    // write lock. get, which takes the read lock, therefore returns only the new
                    // client from this point on.
                    balancer = nClient;
                    if (old != null) {
                        try {
                            old.destroy();
                        } catch (LifecycleException e) {
                            logger.error("destroy Loadbalancer caused an exception", e);
                        }
                    }

                    // Uses the same monitor as voteChain, so the cache is cleared while no chain
                    // is being built, and the next call builds on the new balancer.
                    synchronized (this) {
                        voteChain = null;
                    }
                }
                break;
            default:
                return;
        }


        // Reached with a null balancer only when a start failed and no earlier client existed.
        // With an earlier client still set, a failed start just logs and keeps that client.
        if (balancer == null) {
            throw new NullPointerException("Unable to create loadBalance:" + balancerType);
        }
        if (logger.isInfoEnabled()) {
            logger.info("Refresh loadBalance type to " + balancerType + ", parameters:" +
                    parameters.filter("loadbalance."));
        }
    }

    @Override
    public LoadBalanceClient<Result, ServerInstance> get() {
        _lock_.readLock().lock();
        try {
            return (LoadBalanceClient<Result, ServerInstance>) balancer;
        } finally {
            _lock_.readLock().unlock();
        }
    }

    @Override
    protected void destroyInternal() throws LifecycleException {
        LoadBalanceClient<Result, ? extends ServerInstance> client = get();
        if (client != null) {
            client.destroy();
        }
        super.destroyInternal();
    }

    /**
     * Builds the chain from whichever balancer is current at the first call and caches it until
     * the next successful rebuild clears it.
     */
    public synchronized VoteChain voteChain() {
        if (voteChain != null) {
            return voteChain;
        }

        voteChain = new VoteChainFactory(balancer).newChain(uri);
        return voteChain;
    }
}
