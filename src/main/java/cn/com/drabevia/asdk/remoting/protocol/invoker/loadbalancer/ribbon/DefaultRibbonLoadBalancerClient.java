/*
 * A Ribbon-based load-balancer client that builds a balancer for each service id, fed by service
 * discovery. initBalancer wires together a DiscoveryContainer for the service, a rule from
 * BalanceRuleFactory wrapped in ContextRule, a ping and list updater from ClientSupports, and a
 * Ribbon balancer picked by the URI's zone, then returns a ContainerLoadBalancer adapter. The
 * container reports instance changes to its registered updaters: one drops removed instances from
 * the IServerTransfer, and the adapter copies the filtered instance set into the Ribbon balancer.
 * choose records a trace on the ConsumerContext, takes the server picked by the base class and
 * logs it. The rule is released when the client's lifecycle reaches DESTROYING.
 */
package cn.com.drabevia.asdk.remoting.protocol.invoker.loadbalancer.ribbon;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.lifecycle.ILifecycle;
import cn.com.drabevia.asdk.common.lifecycle.ILifecycleListener;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleEvent;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleState;
import org.springframework.util.Assert;
import cn.com.drabevia.asdk.common.support.ParameterCompose;
import cn.com.drabevia.asdk.core.registry.DiscoveryClient;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.ParameterConfig;
import cn.com.drabevia.asdk.core.remoting.loadbalance.IServerTransfer;
import cn.com.drabevia.asdk.core.remoting.loadbalance.IServerUpdater;
import cn.com.drabevia.asdk.core.remoting.loadbalance.InstancesFilter;
import cn.com.drabevia.asdk.core.remoting.loadbalance.ServerInstance;
import cn.com.drabevia.asdk.remoting.ConsumerContext;
import cn.com.drabevia.asdk.remoting.loadbalance.ribbon.ClientSupports;
import cn.com.drabevia.asdk.remoting.loadbalance.ribbon.IContextLoadBalancer;
import cn.com.drabevia.asdk.remoting.loadbalance.ribbon.InstanceServer;
import cn.com.drabevia.asdk.remoting.loadbalance.ribbon.RibbonLoadBalanceClient;
import cn.com.drabevia.asdk.remoting.loadbalance.ribbon.RibbonLoadBalanceContext;
import cn.com.drabevia.asdk.remoting.loadbalance.ribbon.RibbonServerInstance;
import cn.com.drabevia.asdk.remoting.protocol.invoker.loadbalancer.DiscoveryContainer;
import cn.com.drabevia.asdk.remoting.protocol.invoker.loadbalancer.PhysicalGroupFilter;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.AbstractLoadBalancer;
import com.netflix.loadbalancer.DynamicServerListLoadBalancer;
import com.netflix.loadbalancer.IPing;
import com.netflix.loadbalancer.IRule;
import com.netflix.loadbalancer.LoadBalancerContext;
import com.netflix.loadbalancer.LoadBalancerStats;
import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.ServerList;
import com.netflix.loadbalancer.ServerListChangeListener;
import com.netflix.loadbalancer.ServerListUpdater;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class DefaultRibbonLoadBalancerClient extends RibbonLoadBalanceClient<RibbonServerInstance> {
    private final String protocol;
    private final IServerTransfer transfer;
    private final DiscoveryClient discovery;
    private final URI uri;
    private final ParameterCompose parameters;
    private final InstancesFilter<ServerInstance> filter;

    /**
     * uri, transfer and discovery must be non-null, or Assert throws IllegalArgumentException.
     * filter and parameters are not checked here, and parameters reach the base class before any
     * check runs.
     */
    public DefaultRibbonLoadBalancerClient(URI uri, IServerTransfer transfer,
            InstancesFilter<ServerInstance> filter,
            DiscoveryClient discovery, ParameterCompose parameters) {
        super(parameters);
        Assert.notNull(uri, "URI can not be null");
        Assert.notNull(transfer, "IServerTransfer can not be null");
        Assert.notNull(discovery, "discovery can not be null");
        this.uri = uri;
        this.protocol = uri.getName();
        this.transfer = transfer;
        this.filter = filter;
        this.discovery = discovery;
        this.parameters = parameters;
    }

    @Override
    protected IContextLoadBalancer initBalancer(String serviceId) {
        // Each service gets its own PhysicalGroupFilter around the shared filter, and a parameter
        // map whose application key is the service id.
        IContextLoadBalancer container = instanceLoadBalance(uri,
                transfer,
                discovery,
                new PhysicalGroupFilter(filter, serviceId), protocol, serviceId,
                parameters(serviceId),
                this, logger);
        return container;

    }

    /**
     * Puts the service id under COMMON_APPLICATION_KEY in the map returned by toMap and returns a
     * read-only view of it. Later writes to that view throw UnsupportedOperationException.
     */
    private Map<String, String> parameters(String identify) {
        Map<String, String> params = parameters.toMap();
        params.put(Constants.COMMON_APPLICATION_KEY.name(), identify);
        return Collections.unmodifiableMap(params);
    }

    private Map<String, String> convert(Map<String, String> parameters) {
        return ParameterConfig.balanceConfig(parameters);
    }

    private static IContextLoadBalancer instanceLoadBalance(URI uri,
            IServerTransfer transfer, DiscoveryClient discovery,
            InstancesFilter<ServerInstance> filter, String protocol,
            String serviceId,
            Map<String, String> parameters, final ILifecycle lifecycle,
            Logger logger) {
        // The client config and the rule below are both built from this one parameter map, so they
        // agree on every setting.
        IClientConfig clientConfig = ClientSupports.configWithPros(parameters);
        DiscoveryContainer<RibbonServerInstance> container = new DiscoveryContainer<RibbonServerInstance>(
                serviceId, protocol, transfer, discovery, false,
                RibbonServerInstance.class);
        // This updater only acts on removals, telling the transfer to drop each removed instance;
        // the new and full sets are ignored.
        container.addUpdater(new IServerUpdater<RibbonServerInstance>() {

            @Override
            public void updateIfNecessary(Set<RibbonServerInstance> news,
                    Set<RibbonServerInstance> removed,
                    Set<RibbonServerInstance> all) {
                for (RibbonServerInstance ins : removed) {
                    transfer.remove(ins);
                }
            }
        });
        // The container is updated once here, before any balancer exists. The adapter registers
        // its own updater later, in the ContainerLoadBalancer constructor.
        container.update(true);
        ServerList<InstanceServer> serverList = new DiscoveryEnableServerList(
                container);
        // The rule class is logged before wrapping, so the log shows the inner rule, not
        // ContextRule.
        IRule rule = BalanceRuleFactory.create(parameters);
        if (logger.isInfoEnabled()) {
            logger.info(serviceId + " is using rule class:"
                    + rule.getClass().getName());
        }
        // Every balancer built here selects through ContextRule, which lets a BalanceContext
        // target override the configured rule.
        rule = new ContextRule(rule);
        if (logger.isInfoEnabled()) {
            logger.info("Using ContextRule to active strict target function support");
        }

        final IRule fRule = rule;
        // On DESTROYING, BalanceRuleFactory.destroy receives the ContextRule, unwraps one level
        // and shuts the inner rule down if it is a WeightedResponseTimeRule.
        lifecycle.addLifecycleListener(new ILifecycleListener() {

            @Override
            public void lifecycleEvent(LifecycleEvent event) {
                if (event.getState() == LifecycleState.DESTROYING) {
                    BalanceRuleFactory.destroy(fRule);
                }
            }
        });

        IPing ping = ClientSupports.pingWithConfig(clientConfig);
        ServerListUpdater updater = ClientSupports
                .updaterWithConfig(clientConfig);
        RibbonServerListFilter ribbonServerListFilter = new RibbonServerListFilter(
                filter);
        DynamicServerListLoadBalancer<InstanceServer> balancer;
        // A zone starting with "esb_zone_", for example "esb_zone_a", gets the zone-aware
        // balancer. Any other zone except the exact string "UNKNOWN" gets the order-zone-aware
        // balancer. "UNKNOWN" gets the basic one.
        if (uri.getZone().startsWith("esb_zone_")) {
            //esb zone
            balancer = ClientSupports.zoneAwareBalancerWithConfig(uri.getZone(),clientConfig,
                      serverList,ribbonServerListFilter,rule, ping,updater);
            logger.info(String.format("Using zoneAwareBalancer for esb.[%s]", serviceId));
        }else if (!uri.getZone().equals("UNKNOWN")) {
            //enabled zone order priority
            balancer = ClientSupports.orderZoneAwareBalancerWithConfig(uri.getZone(), clientConfig,
                    serverList,ribbonServerListFilter,rule, ping,updater);
            logger.info(String.format("Using orderZoneAwareBalancer for normal", serviceId));
        } else {
          balancer = ClientSupports.balancerWithConfig( clientConfig,
                  serverList,ribbonServerListFilter,rule, ping,updater);
          logger.info(String.format("Using BasicBalancer for unknown.", serviceId));
        }
        // Rules that sort the servers into tiers (esbGateway) refresh them on every list change.
        balancer.addServerListChangeListener(new ServerListChangeListener() {

            // fRule is always the ContextRule built above, so the cast holds. Each list change
            // forwards doUpdate to the inner rule, whatever the old and new lists are.
            @Override
            public void serverListChanged(List<Server> oldList, List<Server> newList) {
                ((ContextRule) fRule).doUpdate();
            }
        });
        ((ContextRule) fRule).doUpdate();
        // The adapter owns both the container and the balancer; callers reach Ribbon only through
        // it.
        return new ContainerLoadBalancer(container, balancer,
                clientConfig,ribbonServerListFilter);
    }

    /**
     * Adapter that delegates to the Ribbon balancer and copies the container's instances into it.
     * The copy happens once per init cycle, and again on each update that adds or removes instances.
     */
    private static class ContainerLoadBalancer extends AbstractLoadBalancer
            implements IContextLoadBalancer,
            IServerUpdater<RibbonServerInstance> {
        
        /**
         * Class-specific logger, separate from the one passed to instanceLoadBalance.
         */
        private static final Logger logger = LoggerFactory.getLogger(ContainerLoadBalancer.class);
        
        private final DiscoveryContainer<RibbonServerInstance> container;
        private final DynamicServerListLoadBalancer<InstanceServer> balancer;
        private RibbonLoadBalanceContext context;
        /**
         * While false, the next container update rewrites the balancer's list even when nothing
         * was added or removed.
         */
        private AtomicBoolean init = new AtomicBoolean();
        private RibbonServerListFilter filter;

        public ContainerLoadBalancer(
                DiscoveryContainer<RibbonServerInstance> container,
                DynamicServerListLoadBalancer<InstanceServer> balancer,
                IClientConfig clientConfig,RibbonServerListFilter filter) {
            super();
            this.container = container;
            this.balancer = balancer;
            // Registers the adapter as a container updater, so later container updates push
            // instances into the balancer.
            this.container.addUpdater(this);
            // The context is built over this adapter with the same client config that was used for
            // the balancer.
            this.context = new RibbonLoadBalanceContext(this);
            this.context.initWithNiwsConfig(clientConfig);
            this.filter = filter;
        }

        @Override
        public void addServers(List<Server> newServers) {
            balancer.addServers(newServers);
        }

        /**
         * Example: if the balancer returns null, init is reset and container.update(true) is
         * called, so the next updateIfNecessary rewrites the list. Selection is then tried once
         * more and may still return null.
         */
        @Override
        public Server chooseServer(Object key) {
            container.update(false);
            Server server = balancer.chooseServer(key);
            if (server == null) {
                init.set(false);
                container.update(true);
                server = balancer.chooseServer(key);
            }
            if(logger.isDebugEnabled() && server!=null){
                logger.debug("choose a server from container:"+ server + "," + container);
            }
            return server;
        }

        @Override
        public void markServerDown(Server server) {
            balancer.markServerDown(server);
        }

        @Override
        public List<Server> getServerList(boolean availableOnly) {
            return balancer.getServerList(availableOnly);
        }

        @Override
        public List<Server> getReachableServers() {
            return balancer.getReachableServers();
        }

        @Override
        public List<Server> getAllServers() {
            return balancer.getAllServers();
        }

        @Override
        public void updateIfNecessary(Set<RibbonServerInstance> news,
                Set<RibbonServerInstance> removed,
                Set<RibbonServerInstance> all) {
            // The first update after init is cleared replaces the server list, and so does every
            // later one that adds or removes instances.
            if (!init.compareAndSet(false, true) && news.isEmpty() && removed.isEmpty()) {
                return;
            }
            // The list is rebuilt from all instances, not just the new ones: each instance's get()
            // is cast to InstanceServer and the result is passed through RibbonServerListFilter.
            // Example: three instances with one filtered out leave two servers in the balancer.
            List<InstanceServer> servers = new ArrayList<InstanceServer>();
            for (RibbonServerInstance instance : all) {
                servers.add((InstanceServer) instance.get());
            }
            balancer.setServersList(filter
                            .getFilteredListOfServers(servers));
        }

        @Override
        public List<Server> getServerList(AbstractLoadBalancer.ServerGroup serverGroup) {
            return balancer.getServerList(serverGroup);
        }

        @Override
        public LoadBalancerStats getLoadBalancerStats() {
            return balancer.getLoadBalancerStats();
        }

        @Override
        public LoadBalancerContext context() {
            return this.context;
        }

        /**
         * Only the Ribbon balancer is shut down here; the rule is released separately by the
         * lifecycle listener.
         */
        @Override
        public void destroy() {
            this.balancer.shutdown();
        }
    }

    @Override
    public RibbonServerInstance choose(String serviceId) {
        // Needs a current ConsumerContext holding a consumer context and an invocation; the trace
        // is added before any server is known.
        ConsumerContext context = ConsumerContext.getContext();
        context.getConsumerContext().addTrace("loadBalance choose");
        RibbonServer server = getServer(serviceId);
        // Returns null when the base class finds no server, or finds one that carries no Ribbon
        // Server.
        if(server == null || server.getServer() == null){
            return null;
        }
        Invocation invocation = context.getConsumerContext().getInvocation();
        String uuid = invocation.getGlobalSequence();
        if(logger.isDebugEnabled()){
            // The log line ties the pick to the invocation's global sequence and its hash code in
            // hex.
            logger.debug(String.format("[%s, %s]Select a Server[%s] for [%s] from loadBalance[%s]", uuid,
                    Integer.toHexString(invocation.hashCode()), server, serviceId,
                    toString(serviceId)));
        }
        return server;
    }
}
