package cn.com.drabevia.asdk.remoting.circuit;

import cn.com.drabevia.asdk.remoting.ResultEventType;

/**
 * <p>Title: 熔断基础指标类<／p>
 * <p>Description: 该类为命令指标的基础<／p>
 */
public abstract class CircuitBreakerMetrics {
    protected final CircuitBreakerRollingNumber counter;

    /**
     *
     * @param timeInMilliseconds 滚动时间范围
     * @param numberOfBuckets 滚动时间窗口里有多少个桶
     */
    protected CircuitBreakerMetrics(final int timeInMilliseconds, final int numberOfBuckets) {
        counter = new CircuitBreakerRollingNumber(timeInMilliseconds, numberOfBuckets);
    }


    /**
     * 滚动窗口内这个事件的总数量
     * @param event 事件类型
     * @return 总数量
     */
    public long getRollingCount(ResultEventType event) {
        return counter.getRollingSum(event);
    }
}
