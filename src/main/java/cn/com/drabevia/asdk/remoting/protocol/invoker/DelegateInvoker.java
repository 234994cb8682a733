/*
 * Wraps another invoker and ties it to the configuration data manager. init runs five abstract
 * registration hooks in a fixed order. Subclasses call the subscribe helpers from those hooks to
 * register one shared listener and their interests at system, service, scenario or global level.
 * Configuration changes reach that listener, which forwards them to the overridable event method.
 * The check helpers turn missing, unusable or incomplete scenario and relation data into a
 * RemotingException with a fixed error code, and the interface, URI, availability and shutdown
 * queries go straight to the wrapped invoker.
 */
package cn.com.drabevia.asdk.remoting.protocol.invoker;

import cn.com.drabevia.asdk.common.Environments;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.common.exception.SDKErrorCode;
import cn.com.drabevia.asdk.common.registry.Identifys;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.Modifies;
import cn.com.drabevia.asdk.core.configuration.bean.OperationConsumer;
import cn.com.drabevia.asdk.core.configuration.bean.RelationBean;
import cn.com.drabevia.asdk.core.configuration.bean.Scenarios;
import cn.com.drabevia.asdk.core.registry.DiscoveryClient;
import cn.com.drabevia.asdk.core.registry.health.HealthIndicator;
import cn.com.drabevia.asdk.core.remoting.DataStateListener;
import cn.com.drabevia.asdk.core.remoting.Event;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.SimpleDataStateListener;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class DelegateInvoker<T, CONTEXT extends DefaultContext>
		extends SleuthInvoker<T, CONTEXT> implements Invoker<T, CONTEXT> {
	/**
	 * Target of the pass-through methods at the end of the class.
	 */
	protected Invoker<T, CONTEXT> invoker;
	protected DiscoveryClient discovery;
	protected IDataManager dataManager;
	protected Class<T> type;
	protected URI uri;
	/**
	 * Not assigned in this class, so it stays 0 unless a subclass sets it.
	 */
	protected int invocationTimeout;

	/**
	 * Default change handler that does nothing; subclasses override it to react to configuration
	 * updates delivered through stateListener.
	 */
	protected void event(Set<Event> events, IDataManager manager,
			Modifies modifies) {

	}

	/**
	 * One listener instance is handed to all four subscribe helpers, so every subscribed level
	 * arrives at the same event method.
	 */
	private final DataStateListener stateListener = new SimpleDataStateListener() {

		public void event(Set<Event> events, IDataManager manager,
				Modifies modifies) {
			DelegateInvoker.this.event(events, manager, modifies);
		}

	};

	public DelegateInvoker(Invoker<T, CONTEXT> invoker, IDataManager manager,
			DiscoveryClient discovery) {
		super(invoker);
		this.invoker = invoker;
		this.discovery = discovery;
		this.dataManager = manager;
		// uri and type are read once here, but getURI and getInterface ask the wrapped invoker
		// again on each call, so these fields keep the values seen at construction.
		this.uri = this.invoker.getURI();
		this.type = this.invoker.getInterface();
	}

	/**
	 * Order is fixed: system, then key setup, service, scenarios and global last; the first hook
	 * that throws stops the ones after it.
	 */
	public void init() throws RemotingException {
		registerSystem();
		initializeKeys();
		registerService();
		registerScenarios();
		registerGlobal();
	}

	protected abstract void registerGlobal() throws RemotingException;

	protected abstract void registerService() throws RemotingException;

	protected abstract void registerScenarios() throws RemotingException;

	protected abstract void initializeKeys() throws RemotingException;

	protected abstract void registerSystem() throws RemotingException;

	/**
	 * False when no data manager was given; the subscribe helpers then return quietly instead of
	 * failing.
	 */
	protected boolean hasConfigManager() {
		return dataManager != null;
	}

	/**
	 * The message is the error text followed by the note in brackets, as "<message> [ <note> ]",
	 * and the same error code is kept on the exception.
	 */
	protected RemotingException buildException(SDKErrorCode error, String service, String version, String scenariosCode, String scenariosVesion) {
		StringBuilder builder = new StringBuilder(64);
		builder.append(error.getMessage());
		builder.append(" [ ");
		builder.append(StringUtils.toBuildNote(service, version, scenariosCode, scenariosVesion));
		builder.append(" ]");
		return new RemotingException(error, builder.toString());
	}

	/**
	 * Parses the URI's scenario-code string into a method-to-version map and turns each entry into
	 * a RelationBean for the URI's service and version. Each bean then becomes an identify key,
	 * the set drops duplicates, and an empty map gives an empty set.
	 */
	protected Set<String> normalKeys(URI uri) {
		String protocol = uri.getProtocol();
		Set<String> keys = new HashSet<String>();
		Set<RelationBean> beans = null;
		if ("consumer".equals(protocol)) {
			String scenariosCode = uri.getScenariosCodes();
			Map<String, String> scenarioscodes = StringUtils
					.toBuilderScenariosCodesOnlyMethod(scenariosCode);
			beans = toRelationBean(uri.getService(), uri.getVersion(),
					scenarioscodes);
		} else {
			String scenariosCode = uri.getScenariosCodes();
			Map<String, String> scenarioscodes = StringUtils
					.toBuilderScenariosCodesOnlyMethod(scenariosCode);
			beans = toRelationBean(uri.getService(), uri.getVersion(),
					scenarioscodes);
		}
		for (RelationBean relationBean : beans) {
			keys.add(Identifys.toIdentify(relationBean.getServicecode(),
					relationBean.getServiceversion(),
					relationBean.getScenarioscode(),
					relationBean.getScenariosversion()));
		}
		return keys;
	}

	/**
	 * Each string is parsed into a map and converted; strings for which RelationBean.valueOf
	 * returns null are dropped instead of failing the batch. The capacity is sized from the list,
	 * and equal beans collapse in the set.
	 */
	protected Set<RelationBean> toRelation(List<String> relations) {
		Set<RelationBean> scenarioscodes = new HashSet<RelationBean>(
				relations.size());
		for (String relation : relations) {
			Map<String, String> map = StringUtils.tobuildStringMap(relation);
			RelationBean bean = RelationBean.valueOf(map);
			if (bean == null) {
				continue;
			}
			scenarioscodes.add(bean);
		}
		return scenarioscodes;
	}

	/**
	 * One bean per map entry, with the entry key as the scenario code and the value as its
	 * version, all sharing the given service code and version.
	 */
	protected Set<RelationBean> toRelationBean(String servicecode, String serviceversion, Map<String, String> scenarioscodes) {
		Set<RelationBean> beans = new HashSet<RelationBean>();
		Set<Map.Entry<String, String>> entrys = scenarioscodes.entrySet();
		for (Map.Entry<String, String> entry : entrys) {
			String method = entry.getKey();
			String version = entry.getValue();
			beans.add(RelationBean.valueOf(servicecode, serviceversion, method, version));
		}
		return beans;
	}

	protected void subscribeScenario(String service, String version, String scenariosCode, String scenariosVesion, String[] inters) throws RemotingException {
		// Skips with an info log when there is no data manager or Environments.check rejects the
		// four coordinates; otherwise the listener is added before the interests are registered.
		if (!hasConfigManager() || !Environments.check(service, version, scenariosCode, scenariosVesion)) {
			logger.info(String.format("Skip subscribe[%s,%s,%s,%s].", service, version, scenariosCode, scenariosVesion));
			return;
		}
		if (logger.isInfoEnabled()) {
			logger.info(String.format("订阅新的场景配置信息。[%s]", Scenarios.toBuildkey(service, version, scenariosCode, scenariosVesion)));
		}
		try {
			dataManager.addScenarioListener(service, version, scenariosCode, scenariosVesion, stateListener);
			dataManager.registryScenariosInterests(service, version, scenariosCode, scenariosVesion, inters);
		} catch (RemotingException e) {
			throw e;
		}
	}

	/**
	 * Same steps at service level, but a skip is silent and nothing is logged.
	 */
	protected void subscribeService(String service, String version, String[] inters) throws RemotingException {
		if (!hasConfigManager() || !Environments.check(service, version)) {
			return;
		}
		try {
			dataManager.addServiceListener(service, version, stateListener);
			dataManager.registryServiceInterests(service, version, inters);
		} catch (RemotingException e) {
			throw e;
		}
	}

	private String toServiceKey(String service, String version) {
		return StringUtils.concat(service, "/", version);
	}

	/**
	 * Only the data manager's presence is checked here; systemCode is passed on as given.
	 */
	protected void subscribeSystem(String systemCode, String[] inters)
			throws RemotingException {
		if (!hasConfigManager()) {
			return;
		}
		try {
			dataManager.addSystemListener(systemCode, stateListener);
			dataManager.registrySystemInterests(systemCode, inters);
		} catch (RemotingException e) {
			throw e;
		}
	}

	protected void subscribeGlobal(String[] inters) throws RemotingException {
		if (!hasConfigManager()) {
			return;
		}
		try {
			dataManager.addGlobalListener(stateListener);
			dataManager.registryGlobalInterests(inters);
		} catch (RemotingException e) {
			logger.warn(String.format("全局路径订阅失败。[%s]", e.getCause().getMessage()));
		}
	}

	/**
	 * A null or empty relation map and an absent key both raise SDK1531. dataManager is used
	 * without hasConfigManager, so this requires a data manager.
	 */
	protected OperationConsumer checkRelation(String service, String version,
			String scenariosCode, String scenariosVesion)
			throws RemotingException {
		Map<String, OperationConsumer> operationConsumerMap = dataManager
				.getConsumerRelations();
		if (operationConsumerMap == null || operationConsumerMap.isEmpty()) {
			StringBuilder builder = new StringBuilder();
			builder.append(SDKErrorCode.SDK1531.getMessage());
			builder.append(" [");
			builder.append(StringUtils.toBuildNote(service, version,
					scenariosCode, scenariosVesion));
			builder.append(" ] ");
			throw new RemotingException(SDKErrorCode.SDK1531,
					builder.toString());
		}
		String key = Scenarios.toBuildkey(service, version, scenariosCode,
				scenariosVesion);
		OperationConsumer operationConsumer = operationConsumerMap.get(key);
		if (operationConsumer == null) {
			RemotingException exception = buildException(SDKErrorCode.SDK1531, service, version, scenariosCode, scenariosVesion);
			throw exception;
		}
		return operationConsumer;
	}

	public void setHealthIndicator(HealthIndicator healthIndicator) {
		// 默认不实现
	}

	/**
	 * A null scenario raises SDK1538, and a scenario whose isUseable is false raises SDK1530.
	 */
	protected void checkUseable(Scenarios sc, String service, String version,
			String scenariosCode, String scenariosVesion)
			throws RemotingException {
		if (sc == null) {
			RemotingException exception = buildException(SDKErrorCode.SDK1538, service, version, scenariosCode, scenariosVesion);
			throw exception;
		}
		boolean useable = sc.isUseable();
		if (!useable) {
			StringBuilder builder = new StringBuilder(64);
			builder.append(SDKErrorCode.SDK1530.getMessage());
			builder.append(" [ ");
			builder.append(StringUtils.toBuildNote(service, version,
					scenariosCode, scenariosVesion));
			builder.append(" ]");
			throw new RemotingException(SDKErrorCode.SDK1530, builder.toString());
		}
	}

	/**
	 * Raises SDK1539 when the scenario's system code is blank; sc is dereferenced unchecked, so
	 * checkUseable should reject null first.
	 */
	protected void checkSystemcode(Scenarios sc, String service, String version, String scenariosCode, String scenariosVesion)
			throws RemotingException {
		if (StringUtils.isBlank(sc.getSystemcode())) {
			RemotingException exception = buildException(SDKErrorCode.SDK1539, service, version, scenariosCode, scenariosVesion);
			throw exception;
		}
	}

	@Override
	public Class<T> getInterface() {
		return invoker.getInterface();
	}

	@Override
	public Class<T>[] getInterfaces() {
		return invoker.getInterfaces();
	}

	@Override
	public IDataManager getDataManager() {
		return dataManager;
	}

	@Override
	public URI getURI() {
		return invoker.getURI();
	}

	public int getInvocationTimeout() {
		return invocationTimeout;
	}

	@Override
	public boolean isAvailable() {
		return invoker.isAvailable();
	}

	@Override
	public void destroy() {
		// SleuthInvoker flushes and closes the span reporter, then destroys the wrapped invoker.
		super.destroy();
	}

	/**
	 * Replaces the discovery client passed to the constructor.
	 */
	public void setDiscovery(DiscoveryClient discovery) {
		this.discovery = discovery;
	}

	/**
	 * Target and the shutdown controls are forwarded unchanged to the wrapped invoker.
	 */
	@Override
	public Object getTarget() {
		return invoker.getTarget();
	}

	@Override
	public void shutdownInput() {
		invoker.shutdownInput();
	}

	@Override
	public void shutdownOutput() {
		invoker.shutdownOutput();
	}

	@Override
	public boolean isInputShutdown() {
		return invoker.isInputShutdown();
	}

	@Override
	public boolean isOutputShutdown() {
		return invoker.isOutputShutdown();
	}
}
