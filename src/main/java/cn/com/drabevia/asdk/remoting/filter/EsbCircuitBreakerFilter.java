/*
 * Guards consumer calls with a circuit breaker chosen by service, version, scenario code and
 * scenario version. getCircuitBreaker builds breaker properties from the provider system's breaker
 * if the scenario names one, else from the scenario's own breaker. doConsumerCircuitBreak skips
 * the breaker when none is enabled and otherwise takes a metrics instance shared by key. It asks
 * the inherited allowRequest whether to proceed, then records each outcome, at once for plain
 * results and on completion for asynchronous ones.
 */
package cn.com.drabevia.asdk.remoting.filter;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.annotation.Activate;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.common.exception.SDKErrorCode;
import cn.com.drabevia.asdk.common.future.IFuture;
import cn.com.drabevia.asdk.common.future.IFutureListener;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.configuration.bean.EsbCircuitBreak;
import cn.com.drabevia.asdk.core.configuration.bean.Scenarios;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.remoting.result.AsyncResult;
import cn.com.drabevia.asdk.remoting.ResultEventType;
import cn.com.drabevia.asdk.remoting.circuit.CircuitBreakerCommandMetrics;
import cn.com.drabevia.asdk.remoting.circuit.CircuitBreakerProperties;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

/**
 * esb 消费者断路器，使用场景和服务的版本
 * */
@Activate(type = "consumer", order = Integer.MAX_VALUE)
public class EsbCircuitBreakerFilter extends CircuitBreakerFilter {

    private static final Logger logger = LoggerFactory.getLogger(EsbCircuitBreakerFilter.class);

    /**
     * 获取断路器，优先级提供者系统>场景
     * @param key 服务码/服务版本/场景码/场景版本
     * @param dataManager 配置仓库
     * @return 断路器
     * */
    private CircuitBreakerProperties getCircuitBreaker(String key, IDataManager dataManager) {
        CircuitBreakerProperties properties = null;
        EsbCircuitBreak circuitBreak = null;

        // The scenario entry is read only to learn which provider system serves this key; without
        // it the system-level breaker is not consulted.
        Scenarios scenarios = dataManager.getScenarios(key);

        if (scenarios != null) {
            String systemCode = scenarios.getSystemcode();
            circuitBreak = dataManager.getProviderSystemCircuitBreak(systemCode);
        }

        // A breaker configured for the provider system takes priority over one configured for the
        // scenario.
        if (circuitBreak == null) {
            // 根据场景获取
            circuitBreak = dataManager.getScenariosCircuitBreak(key);
        }

        if (circuitBreak != null) {
            properties = new CircuitBreakerProperties();
            properties.setCircuitBreakerEnabled(circuitBreak.getUseable());
            properties.setCircuitBreakerErrorThresholdPercentage(circuitBreak.getErrorThreshold());
            properties.setCircuitBreakerRequestVolumeThreshold(circuitBreak.getVolumeThreshold());
            properties.setCircuitBreakerForceOpen(circuitBreak.getForceOpen());
            properties.setCircuitBreakerSleepWindowInMilliseconds(circuitBreak.getSleepWindow());
        }

        // Null means neither level has a breaker, which the caller treats as the breaker being
        // off.
        return properties;
    }

    @Override
    protected  <T extends IContext> Result doConsumerCircuitBreak(URI uri, IDataManager dataManager, String service, String version,
                                                                  String scenariosCode, String scenariosVersion, final Invoker<?, T> invoker, final Invocation invocation, final T ctx)
            throws RemotingException {
        // Service S, version 1, scenario C, scenario version 2 give "S/1/C/2"; this one key
        // selects both the configuration and the metrics instance.
        String key = service + "/" + version + "/" + scenariosCode + "/" + scenariosVersion;
        CircuitBreakerProperties properties = getCircuitBreaker(key, dataManager);
        if (properties == null || !properties.isCircuitBreakerEnabled()) {
            return invoker.invoke(invocation, ctx);
        }

        final CircuitBreakerCommandMetrics commandMetrics = CircuitBreakerCommandMetrics.getInstance(key, properties);
        // A refusal throws SDK1561 without calling the invoker, so no outcome is recorded for it.
        if (!allowRequest(properties, commandMetrics)) {
            if (logger.isErrorEnabled()) {
                logger.error("熔断器熔断，熔断路径为:" + key);
            }
            throw new RemotingException(SDKErrorCode.SDK1561, SDKErrorCode.SDK1561.getMessage());
        }

        // 如果接口是AsyncResult，那么特殊处理
        try {
            Result result = invoker.invoke(invocation, ctx);
            // An asynchronous result is counted when its future completes, using the event type it
            // ends with.
            if (result instanceof AsyncResult) {
                ((AsyncResult) result).addListener(new IFutureListener() {
                    @Override
                    public void operationCompleted(IFuture future) throws Exception {
                        // 执行结束
                        commandMetrics.increment(((Result) future).getEventType());
                        // 断路器打开时请求成功，则关闭断路器
                        if (commandMetrics.getCircuitOpen() && ((Result) future).getEventType() == ResultEventType.SUCCESS) {
                            // Compare-and-set moves the circuit from open to closed, so concurrent
                            // successes close it only once.
                            commandMetrics.setCircuitOpenCompareAndSet(true, false);
                        }
                    }
                });
            } else {
                // 处理同步的情况
                commandMetrics.increment(result.getEventType());
                // 断路器打开时请求成功，则关闭断路器
                if (commandMetrics.getCircuitOpen() && result.getEventType() == ResultEventType.SUCCESS) {
                    commandMetrics.setCircuitOpenCompareAndSet(true, false);
                }
            }
            return result;
        } catch (RuntimeException | RemotingException e) {
            // Exceptions thrown by the invoker count as failures and are rethrown unchanged.
            commandMetrics.increment(ResultEventType.FAILURE);
            throw e;
        }
    }

}
