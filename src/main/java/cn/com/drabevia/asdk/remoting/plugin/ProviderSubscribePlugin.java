/*
 * Provider plugin that, on each call, subscribes the data manager to a scenario's configuration
 * paths the first time it sees a given service, version, scenario and scenario-version
 * combination. A set of built keys makes the subscription happen once per combination; a failed
 * subscription removes the key so a later call retries. The call then proceeds regardless.
 */
package cn.com.drabevia.asdk.remoting.plugin;

import cn.com.drabevia.asdk.common.NodeTree;
import cn.com.drabevia.asdk.common.annotation.Plugin;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.common.util.ConcurrentHashSet;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.configuration.bean.Scenarios;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.remoting.plugin.PluginWrapper;

@Plugin(type = "provider")
public class ProviderSubscribePlugin<T> extends PluginWrapper<T, IContext> {

	/**
	 * Keys from Scenarios.toBuildkey that are subscribed or being subscribed; this instance's
	 * entries are kept for its lifetime.
	 */
	private ConcurrentHashSet<String> keys = new ConcurrentHashSet<String>();

	@Override
	public Result invoke(Invocation invocation, IContext ctx) throws RemotingException {
		IDataManager dataManager = getDataManager();
		if (dataManager != null) {
			subscribeNeeded(dataManager, invocation);
		}
		return super.invoke(invocation, ctx);
	}

	private void subscribeNeeded(IDataManager dataManager, Invocation invocation) {
		String serviceCode = invocation.getAttachment("__service__");
		String serviceVersion = invocation.getAttachment("__version__");
		String scenario = invocation.getAttachment("__scenario__");
		String scenarioVersion = invocation.getAttachment("__scenarioversion__");
		String key = null;
		// Short-circuit order matters: addIfAbsent runs, and key is assigned, only when all four
		// attachments are non-blank. A false return from addIfAbsent means another call already
		// claimed the key.
		if (StringUtils.isNotBlank(serviceCode) && StringUtils.isNotBlank(serviceVersion)
				&& StringUtils.isNotBlank(scenario) && StringUtils.isNotBlank(scenarioVersion) && keys
						.addIfAbsent(key = Scenarios.toBuildkey(serviceCode, serviceVersion, scenario, scenarioVersion))) {
			try {
				dataManager.registryScenariosInterests(serviceCode, serviceVersion, scenario, scenarioVersion,
						NodeTree.toScenarioFlowcontrolPath(true), NodeTree.toScenarioFlowcontrolPath(false),
						NodeTree.toScenarioRelationPath());
			} catch (RemotingException e) {
				// Removing the key lets a later call with the same combination try the
				// subscription again; the failure is only logged and not rethrown.
				keys.remove(key);
				logger.warn(String.format("订阅场景配置失败。[%s]。cause:%s", key, e.getMessage()));
			}
		}
	}

	@Override
	protected void init() {

	}

	@Override
	public void destroy() {
		super.destroy();
	}

}
