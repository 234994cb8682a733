/*
 * Applies an authorization check in both consumer and provider filter chains. doInvoke lets the
 * call through unchecked when any of service, version, scenario or scenario version is a generic
 * mask, or when the URI protocol is "provider". Otherwise it asks checkAuth whether the data
 * manager's relation record allows the call. On refusal it logs and throws SDK1540, with the four
 * coordinates appended to the message.
 */
package cn.com.drabevia.asdk.remoting.filter;

import cn.com.drabevia.asdk.common.Environments;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.annotation.Activate;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.common.exception.SDKErrorCode;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.configuration.bean.OperationConsumer;
import cn.com.drabevia.asdk.core.configuration.bean.OperationProvider;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.Result;

/**
 * 
 * <p>Title: 权限校验过滤器<／p>
 *
 */
@Activate(type = { "consumer", "provider" })
public class AuthroizedInvoker extends ManagerFilter {
	@Override
	public <T extends IContext> Result doInvoke(Invoker<?, T> invoker, Invocation invocation, T ctx,
			IDataManager dataManager) throws RemotingException {
		URI uri = invoker.getURI();
		String protocol = uri.getProtocol();
		// The caller's system code comes from an invocation attachment and is used only in the
		// provider lookup inside checkAuth.
		String systemcode = invocation.getAttachment("__systemcode__");
		String service = invocation.getService();
		String version = invocation.getVersion();
		String scenarioscode = invocation.getScenario();
		String scenariosVersion = invocation.getScenarioVersion();
		// 当通用掩码存在的情况不进行权限校验
		if (Environments.isGenericMask(service) || Environments.isGenericMask(version) || Environments.isGenericMask(scenarioscode) || Environments.isGenericMask(scenariosVersion)) {
			return invoker.invoke(invocation, ctx);
		}
		// 服务提供者不进行权限校验
		if ("provider".equals(protocol)) {
			return invoker.invoke(invocation, ctx);
		}
		// 满足权限校验的话执行下一个过滤器,否则报异常
		if (checkAuth(uri, dataManager, protocol, systemcode, service, version, scenarioscode, scenariosVersion)) {
			return invoker.invoke(invocation, ctx);
		} else {
			// Builds the message as the SDK1540 text, then " [", the note built from the four
			// coordinates, and " ]".
			StringBuilder builder = new StringBuilder();
			builder.append(SDKErrorCode.SDK1540.getMessage());
			builder.append(" [");
			builder.append(StringUtils.toBuildNote(service, version, scenarioscode, scenariosVersion));
			builder.append(" ]");
			String errMessage = builder.toString();
			if (logger.isErrorEnabled()) {
				logger.error("消费方请求关系校验未通过," + errMessage);
			}
			// The exception is thrown before the next invoker runs, so a refused call never
			// reaches the remote side.
			throw new RemotingException(SDKErrorCode.SDK1540, errMessage);
		}
	}

	/***
	 * 校验消费者和提供者的操作是否被允许<p>
	 * @param uri 调用地址
	 * @param dataManager 管理器
	 * @param protocol 协议
	 * @param systemcode 消费者系统码
	 * @param service 服务名
	 * @param version 版本名
	 * @param scenarioscode 场景名
	 * @param scenariosVersion 场景版本
	 * @return 是否允许
	 * @throws RemotingException
	 */
	private boolean checkAuth(URI uri, IDataManager dataManager, String protocol, String systemcode, String service,
			String version, String scenarioscode, String scenariosVersion) throws RemotingException {
		// Without a data manager there is nothing to check against, so the call is allowed.
		if (dataManager == null) {
			return true;
		}
		// 检查权限
		boolean result = true;
		// The provider lookup is keyed by the caller's system code as well as the four
		// coordinates.
		if ("provider".equals(protocol)) {
			OperationProvider provider = dataManager.getOperationProvider(service, version, scenarioscode, scenariosVersion, systemcode);
			if (provider != null) {
				result = provider.isEnable();
			}
		} else if ("consumer".equals(protocol)) {
			// The consumer relation is looked up by the four coordinates only. A missing record
			// allows the call; a found record decides by its enable flag, so a disabled relation
			// makes doInvoke throw. Protocols other than provider and consumer keep the default
			// true.
			OperationConsumer operationConsumer = dataManager.getConsumerRelation(service, version, scenarioscode, scenariosVersion);
			if (operationConsumer == null) {
				return result;
			}
			result = operationConsumer.isEnable();
		}
		return result;
	}
}
