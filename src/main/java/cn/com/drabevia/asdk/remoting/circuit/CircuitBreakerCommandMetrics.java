/*
 * Keeps one breaker state per circuit path: the inherited rolling counter of call result types, an
 * open flag, and the time the breaker opened or last let a test request through, all held in
 * atomics so several threads can update them without locks. Instances live in a static map keyed
 * by path. The two-argument getInstance creates one on first use, sizing its rolling window from
 * the given properties, and later calls return that same instance whatever properties they pass.
 * Closing the breaker through the compare-and-set method also clears the rolling counts.
 */
package cn.com.drabevia.asdk.remoting.circuit;

import cn.com.drabevia.asdk.common.annotation.SPI;
import cn.com.drabevia.asdk.remoting.ResultEventType;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * <p>Title: 熔断测量指标实现类<／p>
 * <p>Description: 该类记录熔断器指标.<／p>
 */
@SPI(value = "zookeeper", singleton = false)
public class CircuitBreakerCommandMetrics extends CircuitBreakerMetrics {
	/**
	 * False means closed, and every instance starts closed.
	 */
	private AtomicBoolean circuitOpen = new AtomicBoolean(false);
	/**
	 * Milliseconds from the system clock, set by the filter; it stays 0 until the breaker first
	 * opens.
	 */
	private AtomicLong circuitOpenedOrLastTestedTime = new AtomicLong();

	/** 按熔断路径缓存的CircuitBreakerCommandMetrics指标实例 */
	private static final ConcurrentHashMap<String, CircuitBreakerCommandMetrics> metrics = new ConcurrentHashMap<String, CircuitBreakerCommandMetrics>();

	/**
	 * 获取CircuitBreakerCommandMetrics的实例
	 * 
	 * @param key
	 *            熔断路径
	 * @return CircuitBreakerCommandMetrics,不存在时为null
	 */
	public static CircuitBreakerCommandMetrics getInstance(String key) {
		// Only looks up, and returns null for a path that the two-argument overload has not
		// created yet.
		CircuitBreakerCommandMetrics commandMetrics = metrics.get(key);
		return commandMetrics;
	}

	/**
	 * 获取指定key的熔断测量指标,不存在时按熔断参数创建
	 * 
	 * @return 熔断测量指标
	 */
	public static CircuitBreakerCommandMetrics getInstance(String key, CircuitBreakerProperties properties) {
		// Lock-free fast path for paths that already have an instance.
		CircuitBreakerCommandMetrics commandMetrics = metrics.get(key);
		if (commandMetrics != null) {
			return commandMetrics;
		} else {
			// The lock is on the class, so creation is serialized for all paths; the second lookup
			// stops two threads that both missed above from building separate instances.
			synchronized (CircuitBreakerCommandMetrics.class) {
				CircuitBreakerCommandMetrics existingMetrics = metrics.get(key);
				if (existingMetrics != null) {
					return existingMetrics;
				}
				// Window length and bucket count are read from the properties only here, so later
				// calls with other values do not resize an existing window.
				CircuitBreakerCommandMetrics newCommandMetrics = new CircuitBreakerCommandMetrics(
						properties.getTimeInMilliseconds(), properties.getNumberOfBuckets());
				metrics.putIfAbsent(key, newCommandMetrics);
				return newCommandMetrics;
			}
		}
	}
	/**
	 * @param timeInMilliseconds 滚动时间长度
	 * @param numberOfBuckets 滚动时间里面的桶数
	 */
	private CircuitBreakerCommandMetrics(int timeInMilliseconds, int numberOfBuckets) {
		super(timeInMilliseconds, numberOfBuckets);
	}

	/**
	 * 从当前数据集中获取指定滚动时间里面的指标数据
	 * @return 请求指标参数
	 */
	public HealthCounts getHealthCounts() {
		// Takes a snapshot of the per-event adder values in the rolling counter, which
		// HealthCounts turns into the totals the filter compares with its thresholds.
		long[] values = counter.getAdderValues();
		return HealthCounts.valueOf(values);
	}

	/**
	 * 指定事件类型的执行调用的数量 
	 * @param type 调用类型
	 */
	public void increment(ResultEventType type) {
		// A null event type is ignored rather than counted.
		if (type == null) {
			return;
		}
		counter.increment(type);
	}

	/**
	 * 为指定事件类型累加数值
	 * @param type 调用类型
	 * @param value 累加值
	 */
	public void add(ResultEventType type, long value) {
		if (type == null) {
			return;
		}
		counter.add(type, value);
	}
	
	/**
	 * 断路器是否打开。
	 * @return 是否打开
	 */
	public boolean getCircuitOpen(){
		return circuitOpen.get();
	}
	
	public void setCircuitOpen(boolean circuitOpen){
		this.circuitOpen.set(circuitOpen);
	}
	
	/**
	 * 以比较并设置的方式更新断路器打开状态
	 * 
	 * @param oldCircuitOpen 期望的原状态
	 * @param circuitOpen 新状态
	 * @return 是否设置成功
	 */
	public boolean setCircuitOpenCompareAndSet(boolean oldCircuitOpen, boolean circuitOpen) {
		// Returns false when the flag no longer equals the expected old value, so when several
		// threads race to open or close the breaker, only one succeeds.
		boolean set = this.circuitOpen.compareAndSet(oldCircuitOpen, circuitOpen);
		// 关闭断路器时清空滚动计数, 以免旧的失败立即再次打开它
		if (set && !circuitOpen) {
			counter.reset();
		}
		return set;
	}
	
	
	public long getCircuitOpenedOrLastTestedTime(){
		return circuitOpenedOrLastTestedTime.get();
	}
	
	public void setCircuitOpenedOrLastTestedTime(long lastTestedTime){
		this.circuitOpenedOrLastTestedTime.set(lastTestedTime);
	}
	
	/**
	 * 以比较并设置的方式更新断路器打开或上次测试的时间
	 * 
	 * @param oldLastTestedTime 期望的原时间
	 * @param lastTestedTime 新时间
	 * @return 是否设置成功
	 */
	public boolean setCircuitOpenedOrLastTestedTimeCompareAndSet(long oldLastTestedTime, long lastTestedTime) {
		// Of several threads that read the same old time, only one can claim the next test slot.
		return circuitOpenedOrLastTestedTime.compareAndSet(oldLastTestedTime, lastTestedTime);
	}
}
