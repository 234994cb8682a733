/*
 * Consumer-side invoker base that sends each call through a retrying, load-balanced invoker. init
 * builds the retry invoker and the load-balancer rebuilder, rebuilds the retry, backoff and
 * balancer settings from the URI's runtime parameters, and then runs the parent init, so invoke
 * needs init to have run first. invoke runs overridable hooks in a fixed order: lazy check,
 * permission check, parameter setup and prepare. It then hands off to the retry invoker. The class
 * passes itself to the retry invoker and to the balancer rebuilder, and supplies retry metadata
 * and a server filter that drops instances failing the vote chain. destroy shuts the rebuilders
 * down before the parent destroy runs.
 */
package cn.com.drabevia.asdk.remoting.protocol.invoker.consumer;

import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.registry.DiscoveryClient;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.Protocol;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.remoting.loadbalance.BalanceInvoker;
import cn.com.drabevia.asdk.core.remoting.loadbalance.ILoadBalancerMeta;
import cn.com.drabevia.asdk.core.remoting.loadbalance.IRebuild;
import cn.com.drabevia.asdk.core.remoting.loadbalance.IServerTransfer;
import cn.com.drabevia.asdk.core.remoting.loadbalance.InstancesFilter;
import cn.com.drabevia.asdk.core.remoting.loadbalance.LoadBalancedBackOffPolicyFactoryRebuilder;
import cn.com.drabevia.asdk.core.remoting.loadbalance.LoadBalancedRetryPolicyFactoryRebuilder;
import cn.com.drabevia.asdk.core.remoting.loadbalance.LoadBalancerClientRebuilder;
import cn.com.drabevia.asdk.core.remoting.loadbalance.LoadBalancerRequestFactory;
import cn.com.drabevia.asdk.core.remoting.loadbalance.ServerInstance;
import cn.com.drabevia.asdk.remoting.loadbalance.vote.VoteChain;
import cn.com.drabevia.asdk.remoting.protocol.invoker.DefaultContext;
import cn.com.drabevia.asdk.remoting.protocol.invoker.DelegateInvoker;
import cn.com.drabevia.asdk.remoting.protocol.invoker.loadbalancer.DefaultBackoffPolicyFactoryRebuilder;
import cn.com.drabevia.asdk.remoting.protocol.invoker.loadbalancer.DefaultBalanceRequestFactory;
import cn.com.drabevia.asdk.remoting.protocol.invoker.loadbalancer.DefaultLoadBalanceReBuilder;
import cn.com.drabevia.asdk.remoting.protocol.invoker.loadbalancer.DefaultRetryPolicyFactoryRebuilder;
import cn.com.drabevia.asdk.remoting.protocol.invoker.loadbalancer.RetryLoadBalanceInvoker;
import cn.com.drabevia.asdk.retry.support.ThreadLocalRetryTemplete;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

abstract class BalancedConsumerDelegate<T, CONTEXT extends DefaultContext, SERVER extends ServerInstance>
		extends DelegateInvoker<T, CONTEXT>
		implements InstancesFilter<ServerInstance>, ILoadBalancerMeta<T, SERVER> {

	/**
	 * Static, because the static destroy helpers below cannot reach the instance logger.
	 */
	private static final Logger static_logger = LoggerFactory.getLogger(BalancedConsumerDelegate.class);
	
	/**
	 * A single template for this delegate, handed out by getRetryTemplate.
	 */
	private ThreadLocalRetryTemplete template;

	protected LoadBalancedRetryPolicyFactoryRebuilder retryFactory;

	protected LoadBalancedBackOffPolicyFactoryRebuilder backoffFactory;

	/**
	 * Volatile so that the double-checked lazy creation in getRequestFactory publishes a fully
	 * built instance.
	 */
	protected volatile LoadBalancerRequestFactory<T, SERVER> requestFactory;

	/**
	 * Stays null until init, so getLoadBalance and filterAvailable depend on init having run.
	 */
	protected DefaultLoadBalanceReBuilder<SERVER> loadbalancer;

	private BalanceInvoker<T, SERVER> balanceInvoker;

	private RetryLoadBalanceInvoker<T, CONTEXT, SERVER> retryInvoker;
	private IServerTransfer serverTransfer;

	/**
	 * The retry and backoff factories are created here but only get their settings when init
	 * rebuilds them.
	 */
	public BalancedConsumerDelegate(Invoker<T, CONTEXT> invoker, BalanceInvoker<T, SERVER> balanceInvoker,IDataManager manager,DiscoveryClient discovery,IServerTransfer serverTransfer) {
		super(invoker,manager,discovery);
		template = new ThreadLocalRetryTemplete();
		retryFactory = new DefaultRetryPolicyFactoryRebuilder();
		backoffFactory = new DefaultBackoffPolicyFactoryRebuilder();
		this.balanceInvoker = balanceInvoker;
		this.serverTransfer = serverTransfer;
	}

	@Override
	public void init() throws RemotingException {
		// The retry invoker is created here rather than in the constructor, so invoke depends on
		// init.
		retryInvoker = new RetryLoadBalanceInvoker<>(balanceInvoker,invoker,this);
		loadbalancer = new DefaultLoadBalanceReBuilder<SERVER>(uri, discovery,serverTransfer,this);

		// All three rebuilders read the same runtime parameters, and this happens before the
		// parent init.
		retryFactory.rebuild(uri.runtimeParameter());
		backoffFactory.rebuild(uri.runtimeParameter());
		loadbalancer.rebuild(uri.runtimeParameter());

		super.init();
	}

	@Override
	public final Result invoke(Invocation invocation, CONTEXT ctx) throws RemotingException {
		String scenariosCode = invocation.getScenario();
		String scenariosVersion = invocation.getScenarioVersion();

		String service = invocation.getService();
		String version = invocation.getVersion();

		// The key combines service, version, scenario code and scenario version, and is passed to
		// the lazy and permission hooks.
		String key = StringUtils.toBuildScenariosKey(service, version, scenariosCode, scenariosVersion);

		checkForLazy(key, service, version, scenariosCode, scenariosVersion);
		// A trace marker is added after each hook, but none after prepare.
		ctx.addTrace("checkForLazy");

		// 权限检查
		permissionCheck(key, service, version, scenariosCode, scenariosVersion, invocation, ctx);
		ctx.addTrace("permissionCheck");

		// 获取该服务调用相对应的参数
		initParameters(service, version, scenariosCode, scenariosVersion, invocation, ctx);
		ctx.addTrace("initParameters");

		// 调用服务前的准备工作
		prepare(invocation, ctx);

		Result result = null;

		if (logger.isInfoEnabled()) {
			logger.info("Pre-verification pass! sequence: " + ctx.getUUID());
		}

		// Retries and server choice happen inside the retry invoker, not in this class.
		result = _doInvoke(invocation, ctx);

		return result;
	}

	private Result _doInvoke(Invocation invocation, CONTEXT ctx) throws RemotingException {
		return retryInvoker.invoke(invocation, ctx);
	}

	/**
	 * All four hooks are empty by default; subclasses override the ones they need.
	 */
	protected void initParameters(String service, String version, String scenariosCode, String scenariosVersion,
			Invocation invocation, CONTEXT ctx) throws RemotingException {
	}

	protected void prepare(Invocation invocation, CONTEXT ctx) throws RemotingException {
	}

	protected void permissionCheck(String key, String service, String version, String scenariosCode,
			String scenariosVersion, Invocation invocation, CONTEXT ctx) throws RemotingException {
	}

	protected void checkForLazy(String key, String service, String version, String scenariosCode,
			String scenariosVesion) {
	}

	@Override
	public LoadBalancedBackOffPolicyFactoryRebuilder getBackOffPolicyFactory() {
		return backoffFactory;
	}

	@Override
	public LoadBalancedRetryPolicyFactoryRebuilder getLbRetryPolicyFactory() {
		return retryFactory;
	}

	@Override
	public ThreadLocalRetryTemplete getRetryTemplate() {
		return template;
	}

	@Override
	public LoadBalancerRequestFactory<T, SERVER> getRequestFactory() {
		// Double-checked locking: the lock is taken only while the factory is still null.
		if (requestFactory == null) {
			synchronized (this) {
				if (requestFactory == null) {
					requestFactory = new DefaultBalanceRequestFactory<T, SERVER>();
				}
			}
		}
		return requestFactory;
	}

	@Override
	public LoadBalancerClientRebuilder<SERVER> getLoadBalance() {
		// The double cast through the raw type turns the concrete rebuilder into the interface
		// type without a generic check.
		return (LoadBalancerClientRebuilder<SERVER>) (LoadBalancerClientRebuilder) this.loadbalancer;
	}

	@Override
	public List<ServerInstance> getFilteredListOfServers(List<ServerInstance> servers) {
		// A null or empty list is returned as given, without voting.
		if (servers == null || servers.isEmpty()) {
			return servers;
		}

		servers = filterAvailable(servers);

		return servers;
	}

	@Override
	protected void registerGlobal() throws RemotingException {
	}

	@Override
	protected void registerService() throws RemotingException {
	}

	@Override
	protected void registerScenarios() throws RemotingException {
	}

	@Override
	protected void initializeKeys() throws RemotingException {
	}

	@Override
	protected void registerSystem() throws RemotingException {
	}

	private List<ServerInstance> filterAvailable(List<ServerInstance> servers) {
		List<ServerInstance> serverInstances = new ArrayList<>(servers.size());
		// Each instance is checked against the balancer's vote chain, and only passing ones are
		// kept.
		VoteChain voteChain = loadbalancer.voteChain();
		for (ServerInstance instance : servers) {
			boolean isPass = voteChain.vote(instance);
			if (isPass) {
				serverInstances.add(instance);
			} else {
				if (logger.isInfoEnabled()) {
					// The log line reads the banned instance's fatal rate from the balancer's
					// stats for that instance.
					logger.info("A Server was banned because of voting: " + instance.get() + ", fatal rate:"
							+ loadbalancer.get().getLoadBalanceStats(instance.identify())
									.getSingleServerStat(instance).getFatalRate());
				}
			}
		}

		// If every server fails the vote, the original list is returned, for example all three of
		// three, so calls still have targets.
		if (!servers.isEmpty() && serverInstances.isEmpty()) {
			logger.warn("All servers has been banned. Will not try to ban any server.");
			return servers;
		}

		return serverInstances;
	}
	
	@Override
	public void destroy() {
		// Load-balancing resources are released before the parent destroy runs.
		destroyMeta(this);
		super.destroy();
	}

	@Override
	public Protocol<CONTEXT> protocol() {
		return invoker.protocol();
	}
	
	/**
	 * A null meta is ignored; otherwise the load balancer, retry factory and backoff factory are
	 * destroyed in that order.
	 */
	private static void destroyMeta(ILoadBalancerMeta<?, ? extends ServerInstance> meta) {
		if(meta == null) {
			return;
		}
		
		destroyRebuilder(meta.getLoadBalance());
		destroyRebuilder(meta.getLbRetryPolicyFactory());
		destroyRebuilder(meta.getBackOffPolicyFactory());
		if(static_logger.isInfoEnabled()) {
			static_logger.info("成功关闭负载重试相关资源！");
		}
	}

	/**
	 * A null rebuilder is skipped.
	 */
	private static void destroyRebuilder(IRebuild<?> rebuilder) {
		if(rebuilder == null) {
			return ;
		}
		
		try {
			rebuilder.destroy();
		} catch (Throwable e) {
			static_logger.error("Failed to destroy " + rebuilder.getClass().getName() + ". ",e);
		}
	}
	
}
