/*
 * Applies a circuit breaker to consumer calls, keyed by the target's service, version, scenario
 * and scenario version. Configuration comes from the data manager. With no data manager, or no
 * breaker configured for the call, the call passes straight through. Otherwise the first
 * configured entry becomes a CircuitBreakerProperties, and the shared metrics for the key decide
 * whether the call may run. Each run call's result type is recorded, synchronously or when an
 * async result completes. The breaker opens once the request volume and error percentage
 * thresholds are both met. After that it rejects calls, apart from one test call per sleep window.
 * A successful call while the breaker is open closes it and clears the counts.
 */
package cn.com.drabevia.asdk.remoting.filter;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.annotation.Activate;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.common.exception.SDKErrorCode;
import cn.com.drabevia.asdk.common.future.IFuture;
import cn.com.drabevia.asdk.common.future.IFutureListener;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.configuration.bean.Circuitbreak;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.remoting.filter.Filter;
import cn.com.drabevia.asdk.core.remoting.result.AsyncResult;
import cn.com.drabevia.asdk.remoting.ResultEventType;
import cn.com.drabevia.asdk.remoting.circuit.CircuitBreakerCommandMetrics;
import cn.com.drabevia.asdk.remoting.circuit.CircuitBreakerProperties;
import cn.com.drabevia.asdk.remoting.circuit.HealthCounts;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.util.List;

@Activate(type = "consumer", order = Integer.MAX_VALUE)
public class CircuitBreakerFilter implements Filter {
	/**
	 * 输出日志
	 */
	private static final Logger logger = LoggerFactory.getLogger(CircuitBreakerFilter.class);

	/**
	 * No breaker logic runs without a data manager. With one, "consumer" calls take the breaker
	 * path and every other protocol goes to doProviderCircuitBreak.
	 */
	@Override
	public <T extends IContext> Result invoke(Invoker<?, T> invoker, Invocation invocation, T ctx,
			IDataManager dataManager) throws RemotingException {
		URI uri = invoker.getURI();
		String protocol = uri.getProtocol();
		String service = invocation.getService();
		String version = invocation.getVersion();
		String scenarioscode = invocation.getScenario();
		String scenariosVersion = invocation.getScenarioVersion();
		// 判断是否允许熔断器的进入
		boolean circuitEnabled = true;
		if (dataManager == null) {
			circuitEnabled = false;
		}
		if (circuitEnabled == false) {
			return invoker.invoke(invocation, ctx);
		}
		Result result = null;
		if ("consumer".equals(protocol)) {
			result = doConsumerCircuitBreak(uri, dataManager, service, version, scenarioscode, scenariosVersion,
					invoker, invocation, ctx);
		} else {
			result = doProviderCircuitBreak(invoker, invocation, ctx);
		}
		return result;
	}

	/**
	 * 根据数据数据源的熔断器数据，创建熔断对象并使用熔断处理请求.
	 * 
	 * @param uri
	 * @param dataManager
	 *            不能为空
	 * @param service
	 *            服务名称
	 * @param version
	 *            服务版本
	 * @param scenarioscode
	 *            场景名称
	 * @param scenariosVersion
	 *            场景版本
	 * @param invoker
	 *            调用者
	 * @param invocation
	 *            请求对象
	 * @param ctx
	 *            上下文
	 * @return 远程调用结果
	 * @throws RemotingException
	 *             定义;RemotingException
	 */
	protected <T extends IContext> Result doConsumerCircuitBreak(URI uri, IDataManager dataManager, String service,
			String version, String scenarioscode, String scenariosVersion, Invoker<?, T> invoker,
			Invocation invocation, T ctx) throws RemotingException {
		String callerService = uri.getService();
		String callerServiceVersion = uri.getVersion();
		Circuitbreak circuit = null;
		// The system key is derived from the caller URI's system code, and the caller's own
		// service and version narrow the lookup.
		String circuitKey = Circuitbreak.toSystemKey(uri.getSystemCode());
		List<Circuitbreak> circuits = dataManager.getCircuitbreak(circuitKey, callerService, callerServiceVersion,
				service, version, scenarioscode, scenariosVersion);
		String key = null;
		if (circuits != null && !circuits.isEmpty()) {
			// 如果有多个，取第一个
			circuit = circuits.get(0);
			// The key contains only the target coordinates. For example service "order", version
			// "1.0", scenario "create" and scenario version "2" give "order/1.0/create/2", and a
			// null part appears as "null". Different callers of the same target therefore share
			// one breaker state.
			key = service + "/" + version + "/" + scenarioscode + "/" + scenariosVersion;
		}
		// 未配置熔断时直接调用
		if (key == null) {
			return invoker.invoke(invocation, ctx);
		} else {
			// 为熔断实体设置熔断参数
			CircuitBreakerProperties properties = null;
			if (circuit != null) {
				// The enable, threshold, force-open and sleep-window settings are copied from the
				// configuration. The window length and bucket count are not set here, so they are
				// whatever CircuitBreakerProperties holds by default.
				properties = new CircuitBreakerProperties();
				properties.setCircuitBreakerEnabled(circuit.getUseable());
				properties.setCircuitBreakerErrorThresholdPercentage(circuit.getErrorThreshold());
				properties.setCircuitBreakerRequestVolumeThreshold(circuit.getVolumeThreshold());
				properties.setCircuitBreakerForceOpen(circuit.getForceOpen());
				properties.setCircuitBreakerSleepWindowInMilliseconds(circuit.getSleepWindow());
			}
			if (properties == null) {
				properties = CircuitBreakerProperties.valueOf();
			}
			// Properties are rebuilt on every call, so threshold changes apply at once, but the
			// metrics instance and its window come from the first call for this key.
			final CircuitBreakerCommandMetrics commandMetrics = CircuitBreakerCommandMetrics.getInstance(key,
					properties);
			// 判断是否允许请求
			if (allowRequest(properties, commandMetrics) == false) {
				// 如果请求不允许，抛异常
				if (logger.isErrorEnabled()) {
					logger.error("熔断器熔断，熔断路径为:" + key);
				}
				// A rejected call is thrown before invoking and is not counted in the metrics.
				throw new RemotingException(SDKErrorCode.SDK1561, SDKErrorCode.SDK1561.getMessage());
			}
			try {
				Result result = invoker.invoke(invocation, ctx);
				// For an async result, the outcome is counted in a listener once the future
				// completes. Any other result is counted at once.
				if (result instanceof AsyncResult) {
					((AsyncResult) result).addListener(new IFutureListener() {
						@Override
						public void operationCompleted(IFuture future) throws Exception {
							commandMetrics.increment(((Result) future).getEventType());
							// A success while the breaker is open, normally the single test call,
							// closes it, and the compare-and-set also resets the counts. A failed
							// test leaves the breaker open, and the next test waits a full sleep
							// window from the time allowSingleTest recorded.
							if (commandMetrics.getCircuitOpen()
									&& ((Result) future).getEventType() == ResultEventType.SUCCESS) {
								commandMetrics.setCircuitOpenCompareAndSet(true, false);
							}
						}
					});
				} else {
					commandMetrics.increment(result.getEventType());
					// 额外的服务调用调用成功,重置断路器
					if (commandMetrics.getCircuitOpen() && result.getEventType() == ResultEventType.SUCCESS) {
						commandMetrics.setCircuitOpenCompareAndSet(true, false);
					}
				}
				return result;
			} catch (RuntimeException e) {
				commandMetrics.increment(ResultEventType.FAILURE);
				throw e;
			} catch (Error e) {
				commandMetrics.increment(ResultEventType.FAILURE);
				throw e;
			} catch (RemotingException e) {
				commandMetrics.increment(ResultEventType.FAILURE);
				throw e;
			}
		}
	}

	/**
	 * 执行远程调用
	 * @param invoker 调用者
	 * @param invocation 请求对象
	 * @param ctx 上下文
	 * @return 远程调用结果
	 * @throws RemotingException
	 */
	private <T extends IContext> Result doProviderCircuitBreak(Invoker<?, T> invoker, Invocation invocation, T ctx)
			throws RemotingException {
		// No breaker state is kept on this path; the call is simply forwarded.
		return invoker.invoke(invocation, ctx);
	}

	/**
	 * 判断是否允许请求
	 * @param properties 熔断器参数
	 * @param commandMetrics 熔断器指标
	 * @return 是否允许
	 */
	public boolean allowRequest(CircuitBreakerProperties properties, CircuitBreakerCommandMetrics commandMetrics) {

		// 未启用熔断器时始终允许请求
		if (properties.isCircuitBreakerEnabled() == false) {
			// The order matters: a disabled breaker allows the call even when force-open is set.
			return true;
		}
		// 强制打开熔断器时拒绝所有请求
		if (properties.isCircuitBreakerForceOpen()) {
			return false;
		}

		// isOpen may trip the breaker as a side effect, and an open breaker still lets through a
		// call that wins the single test slot.
		if (isOpen(properties, commandMetrics) == false) {
			return true;
		} else {
			if (allowSingleTest(properties, commandMetrics)) {
				return true;
			}
			return false;
		}
	}

	/**
	 * 判断是否允许单个请求通过,使用周期性的间隔来进行判断
	 * @param properties 熔断器参数
	 * @param commandMetrics 熔断器指标
	 * @return 是否允许
	 */
	public boolean allowSingleTest(CircuitBreakerProperties properties, CircuitBreakerCommandMetrics commandMetrics) {
		// The time is read once and then used as the expected value of the compare-and-set below.
		long timeCircuitOpenedOrWasLastTested = commandMetrics.getCircuitOpenedOrLastTestedTime();
		if (commandMetrics.getCircuitOpen()) {
			// 如果时间超过了设置的休眠时间，允许一个请求去测试断路器是否
			// 已经恢复了健康
			if (System.currentTimeMillis() > timeCircuitOpenedOrWasLastTested
					+ properties.getCircuitBreakerSleepWindowInMilliseconds()) {
				// 只有成功更新测试时间的线程可以放行
				if (commandMetrics.setCircuitOpenedOrLastTestedTimeCompareAndSet(timeCircuitOpenedOrWasLastTested,
						System.currentTimeMillis())) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			// A closed breaker grants no test slot here.
			return false;
		}
	}

	/**
	 * 判断熔断器是否已经处于熔断状态
	 * 
	 * @param properties 熔断器参数
	 * @param commandMetrics 熔断器指标
	 * @return 是否熔断
	 */
	public boolean isOpen(CircuitBreakerProperties properties, CircuitBreakerCommandMetrics commandMetrics) {
		if (commandMetrics.getCircuitOpen()) {
			return true;
		}

		// The counts cover only the current rolling window.
		HealthCounts health = commandMetrics.getHealthCounts();

		// 检查如果没有足够的请求和断路器应该是闭合的。
		if (health.getTotalRequests() < properties.getCircuitBreakerRequestVolumeThreshold()) {
			return false;
		}
		// 如果当前错误百分比没有超过阈值,断路器关闭
		if (health.getErrorPercentage() < properties.getCircuitBreakerErrorThresholdPercentage()) {
			return false;
		}
		// Only the thread that flips the flag records the open time, which starts the sleep
		// window. A thread that loses the race still reports open without changing the time.
		if (commandMetrics.setCircuitOpenCompareAndSet(false, true)) {
			commandMetrics.setCircuitOpenedOrLastTestedTime(System.currentTimeMillis());
			return true;
		} else {
			// 断路器已被其他线程打开
			return true;
		}
	}

}
